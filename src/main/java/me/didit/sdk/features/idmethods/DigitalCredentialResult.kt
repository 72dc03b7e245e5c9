package me.didit.sdk.features.idmethods

/**
 * What the digital credential request resolved to.
 *
 * Credential Manager reports every failure as a
 * [androidx.credentials.exceptions.GetCredentialException]; only its type tells a declined
 * request, an interrupted one and any other failure apart.
 */
public sealed class DigitalCredentialResult {
    /** The wallet shared a credential. */
    public data class Credential(
        val credentialJson: String,
    ) : DigitalCredentialResult()

    /** The holder declined, or swiped the prompt away. */
    public object Cancelled : DigitalCredentialResult()

    /** The request broke off mid-flow. */
    public object Interrupted : DigitalCredentialResult()

    /** Nothing usable came back. */
    public object NoCredential : DigitalCredentialResult()
}
