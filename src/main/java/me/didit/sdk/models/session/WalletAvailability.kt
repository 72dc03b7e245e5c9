package me.didit.sdk.models.session

/**
 * Whether a wallet app is publicly launchable. Anything other than
 * `coming_soon` counts as available.
 */
enum class WalletAvailability {
    AVAILABLE,
    COMING_SOON,

    ;

    companion object {
        /**
         * Null, different casing or unknown strings all yield AVAILABLE.
         */
        fun from(value: String?): WalletAvailability =
            if (value == "coming_soon") COMING_SOON else AVAILABLE
    }
}
