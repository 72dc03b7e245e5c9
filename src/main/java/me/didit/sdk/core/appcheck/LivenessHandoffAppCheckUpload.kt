/*
 * Feeds the server challenge, session token and capture-integrity string into the liveness-handoff
 * digest under the liveness_handoff challenge purpose.
 */
package me.didit.sdk.core.appcheck

/** Uses the liveness-handoff purpose and digest recipe. */
internal class LivenessHandoffAppCheckUpload(
    override val sessionToken: String,
    val captureIntegrity: String,
) : AppCheckUpload {
    override val challengePurpose: String = "liveness_handoff"

    override fun digest(challenge: String): String =
        AppCheckDigest.computeLivenessHandoff(challenge, sessionToken, captureIntegrity)
}
