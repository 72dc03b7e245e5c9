package me.didit.sdk.features.idmethods

/**
 * The rendering spec for a wallet provider: the artwork to draw, plus the initials derived from
 * the provider name. Resolved by [WalletBrands].
 *
 * @param imageResId Drawable resource id of the provider artwork, or null when none is registered.
 * @param initials Letter short code for the provider (for example `"IT"` for itsme).
 * @param glyphResId Drawable resource id of a generic brand mark, or null when there is none.
 * @param surface Opaque background the provider's artwork is meant for, or null when none is set.
 */
data class WalletBrand(
    val imageResId: Int?,
    val initials: String,
    val glyphResId: Int? = null,
    val surface: WalletSurface? = null,
)
