/*
 * Turns a backend provider id, and optionally a display name, into the artwork, generic glyph,
 * surface and initials used to draw a wallet tile. brand() checks the id against two private maps,
 * ARTWORK and GENERIC_GLYPHS, separately, so a provider can get artwork, a glyph, both or neither.
 * Initials are computed on every call, whatever the lookups return. Lookups need an exact key
 * match, so an id that differs in case or spelling gets no artwork. Some keys share a drawable
 * (for example "bankid" and "bankid_se"), so another alias for a provider is added as one more
 * key.
 */
package me.didit.sdk.features.idmethods

import me.didit.sdk.R

/**
 * Resolves a wallet provider to the artwork shown on its tile.
 *
 * To add a provider, register its drawable below: an unregistered wallet gets no artwork and
 * only its initials.
 */
object WalletBrands {

    /**
     * Used when the source string has no letters at all, e.g. "123" or "". Letter filtering uses
     * Char.isLetter, so non-Latin letters count too and are uppercased like any others.
     */
    private const val FALLBACK_INITIALS = "ID"

    /**
     * Builds the [WalletBrand] for a provider from this registry.
     *
     * @param providerId Backend `provider_id`.
     * @param providerName Friendly brand name; used to derive [WalletBrand.initials]. Defaults to
     * [providerId].
     */
    fun brand(providerId: String, providerName: String? = null): WalletBrand {
        // Null for any unregistered id, which leaves both imageResId and surface null. An entry
        // built without a surface also gives a null surface even when the artwork exists.
        val artwork = ARTWORK[providerId]
        // providerName falls back to providerId only when it is null. An empty name is kept, has
        // no letters and so yields "ID". Worked example: brand("uae_pass") filters "uae_pass" to
        // "uaepass", takes "ua" and returns "UA". It also finds the uae_pass artwork and no glyph.
        // brand("google_wallet") finds no artwork but does get the generic glyph, with initials
        // "GO".
        return WalletBrand(
            imageResId = artwork?.resId,
            initials = initials(providerName ?: providerId),
            glyphResId = GENERIC_GLYPHS[providerId],
            surface = artwork?.surface,
        )
    }

    /** First two letters of the name, uppercased, or [FALLBACK_INITIALS]. "Singpass" becomes "SI". */
    private fun initials(source: String): String =
        source.filter { it.isLetter() }.take(2).ifEmpty { FALLBACK_INITIALS }.uppercase()

    /** Registered artwork per provider. */
    private val ARTWORK: Map<String, WalletArtwork> = mapOf(
        "ftn" to WalletArtwork(R.drawable.didit_wallet_ftn, WalletSurface.LIGHT),
        "oneid" to WalletArtwork(R.drawable.didit_wallet_oneid, WalletSurface.DARK),
        "connectid" to WalletArtwork(R.drawable.didit_wallet_connectid, WalletSurface.LIGHT),
        "mojeid" to WalletArtwork(R.drawable.didit_wallet_mojeid, WalletSurface.DARK),
        "franceconnect" to WalletArtwork(R.drawable.didit_wallet_franceconnect, WalletSurface.LIGHT),
        "france_identite" to WalletArtwork(R.drawable.didit_wallet_france_identite),
        "audkenni" to WalletArtwork(R.drawable.didit_wallet_audkenni),
        "id_austria" to WalletArtwork(R.drawable.didit_wallet_id_austria),
        "smart_id" to WalletArtwork(R.drawable.didit_wallet_smart_id),
        "govuk_wallet" to WalletArtwork(R.drawable.didit_wallet_govuk_one_login),
        "mobile_id" to WalletArtwork(R.drawable.didit_wallet_mobile_id),
        "govuk_one_login" to WalletArtwork(R.drawable.didit_wallet_govuk_one_login),
        "idcard_ee" to WalletArtwork(R.drawable.didit_wallet_idcard_ee, WalletSurface.LIGHT),
        "mitid" to WalletArtwork(R.drawable.didit_wallet_mitid),
        "bankid_se" to WalletArtwork(R.drawable.didit_wallet_bankid_se),
        "bankid_no" to WalletArtwork(R.drawable.didit_wallet_bankid_no),
        "bankid" to WalletArtwork(R.drawable.didit_wallet_bankid_se),
        "itsme" to WalletArtwork(R.drawable.didit_wallet_itsme),
        "freja" to WalletArtwork(R.drawable.didit_wallet_freja),
        "frejaid" to WalletArtwork(R.drawable.didit_wallet_freja),
        "uae_pass" to WalletArtwork(R.drawable.didit_wallet_uae_pass),
        "uaepass" to WalletArtwork(R.drawable.didit_wallet_uae_pass),
        "singpass" to WalletArtwork(R.drawable.didit_wallet_singpass),
        "diia" to WalletArtwork(R.drawable.didit_wallet_diia),
        "nafath" to WalletArtwork(R.drawable.didit_wallet_nafath),
        "vipps" to WalletArtwork(R.drawable.didit_wallet_vipps),
        "buypass" to WalletArtwork(R.drawable.didit_wallet_buypass),
        "govbr" to WalletArtwork(R.drawable.didit_wallet_govbr),
        "eudi" to WalletArtwork(R.drawable.didit_wallet_eudi, WalletSurface.LIGHT),
        "idin" to WalletArtwork(R.drawable.didit_wallet_idin),
        "roeid" to WalletArtwork(R.drawable.didit_wallet_roeid),
        "minid" to WalletArtwork(R.drawable.didit_wallet_minid),
        "eparaksts_mobile" to WalletArtwork(R.drawable.didit_wallet_eparaksts_mobile),
        "mobywatel" to WalletArtwork(R.drawable.didit_wallet_mobywatel),
        "gov_pt" to WalletArtwork(R.drawable.didit_wallet_gov_pt),
        "gov_gr_wallet" to WalletArtwork(R.drawable.didit_wallet_gov_gr_wallet),
        "cieid" to WalletArtwork(R.drawable.didit_wallet_cieid),
        "edoklady_cz" to WalletArtwork(R.drawable.didit_wallet_edoklady_cz),
        "eosebna" to WalletArtwork(R.drawable.didit_wallet_eosebna),
        "edoklady_sk" to WalletArtwork(R.drawable.didit_wallet_edoklady_sk),
        "evrotrust" to WalletArtwork(R.drawable.didit_wallet_evrotrust),
        "certilia" to WalletArtwork(R.drawable.didit_wallet_certilia),
        "gouvid" to WalletArtwork(R.drawable.didit_wallet_gouvid),
        "dap" to WalletArtwork(R.drawable.didit_wallet_dap),
        "mygovid" to WalletArtwork(R.drawable.didit_wallet_mygovid),
        "mygov_be" to WalletArtwork(R.drawable.didit_wallet_mygov_be),
        "midni" to WalletArtwork(R.drawable.didit_wallet_midni),
        "digid" to WalletArtwork(R.drawable.didit_wallet_digid),
        "ausweisapp" to WalletArtwork(R.drawable.didit_wallet_ausweisapp),
        "personalausweis" to WalletArtwork(R.drawable.didit_wallet_ausweisapp),
    )

    /** Generic brand marks per provider. */
    private val GENERIC_GLYPHS: Map<String, Int> = mapOf(
        "google_wallet" to R.drawable.didit_ic_vf_wallet,
    )
}
