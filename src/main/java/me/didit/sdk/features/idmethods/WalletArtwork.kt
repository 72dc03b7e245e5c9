package me.didit.sdk.features.idmethods

import androidx.annotation.DrawableRes

/**
 * A wallet's artwork: a drawable resource id and an optional surface.
 */
internal class WalletArtwork(
    @DrawableRes val resId: Int,
    val surface: WalletSurface? = null,
)
