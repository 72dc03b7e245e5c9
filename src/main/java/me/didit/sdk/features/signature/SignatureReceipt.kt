package me.didit.sdk.features.signature

/**
 * The state of a signing session.
 */
data class SignatureReceipt(
    val id: String,
    val stage: String,
    val qualified: Boolean,
    val signerName: String,
    val company: String?,
    val codeByEmail: Boolean,
    val codeDestination: String?,
    val codeByProvider: Boolean = false,
    val requireReadToEnd: Boolean,
    val consentPerDocument: Boolean,
    val emailsSignedCopy: Boolean,
    val linkValidityDays: Int?,
    val documents: List<SignatureDocument>,
    val signedAtMillis: Long?,
    val declinedByPerson: Boolean,
    /** The document no longer matches what was sent. */
    val documentChanged: Boolean = false,
    val challengeId: String?,
    val codeExpiresAtMillis: Long?,
    val resendAtMillis: Long?,
    val signingProblem: String?,
    val sandbox: Boolean = false,
    val attemptsRemaining: Int?,
    /** Code sends left, when known. */
    val sendsRemaining: Int? = null,
    val signerId: String?,
    val requiredSignerIds: List<String>,
    val supportUri: String?,
    val adoption: SignatureAdoption? = null,
    /** False for a simple signature — it has no sending code. */
    val requiresCode: Boolean = true,
    val signerNameRequired: Boolean = false,
) {
    /** A simple signature needs no code. */
    val simple: Boolean get() = !requiresCode
    /** True when any document has fields. */
    val hasFields: Boolean get() = documents.any { it.hasFields }

    /** True while no signing code has been sent yet. */
    val codeNotSent: Boolean
        get() = stage == "intro" || stage == "review" ||
            (stage == "code" && challengeId == null)

    /** Seconds to wait before the next code can be requested (0 = can send). */
    fun sendWaitSeconds(nowMillis: Long): Int {
        // With no stored resend time the wait is 0.
        val resendAt = resendAtMillis
        // Rounds remaining milliseconds up to whole seconds, e.g. 1500 ms gives 2 and 1 ms gives
        // 1; a past time gives 0.
        return resendAt?.let { ((it - nowMillis + 999) / 1000).toInt().coerceAtLeast(0) } ?: 0
    }
}
