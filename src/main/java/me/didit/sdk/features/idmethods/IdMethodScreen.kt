package me.didit.sdk.features.idmethods

/** Internal screen state for the method picker flow. */
internal sealed class IdMethodScreen {
    /**
     * Stateless screens are singleton objects, so they compare by identity and carry no data.
     */
    object Entry : IdMethodScreen()
    object DocumentChooser : IdMethodScreen()

    /** A wallet app is being launched for the given provider. */
    data class WalletLaunch(val providerId: String) : IdMethodScreen()

    /** Waiting for the wallet result after returning from the wallet. */
    data class WalletWaiting(val providerId: String) : IdMethodScreen()

    /** The wallet verification was confirmed. */
    data class WalletConfirmed(val providerId: String) : IdMethodScreen()
    /**
     * With only a provider id, the failure is WalletFailure.FAILED and the reason is null.
     */
    data class WalletFailed(
        val providerId: String,
        val failure: WalletFailure = WalletFailure.FAILED,
        val reason: String? = null,
    ) : IdMethodScreen()

    /** Entry after the user declined the given method. */
    data class Declined(
        val method: IdVerificationMethod,
        /** The wallet provider the user declined, if any. */
        val providerId: String? = null,
    ) : IdMethodScreen()

    /**
     * The lookup steps carry no data; their inputs come from IdMethodsConfiguration.
     */
    object LookupSelfieIntro : IdMethodScreen()
    object LookupSelfie : IdMethodScreen()
    object LookupFailed : IdMethodScreen()

    /** The wallet credential was verified — identity review. */
    data class WalletVerified(
        val providerId: String,
        val identity: VerifiedIdentity?,
    ) : IdMethodScreen()

    object LookupBiometricConsent : IdMethodScreen()
    object LookupForm : IdMethodScreen()
}
