package me.didit.sdk.features.face.models

/**
 * Error codes reported on failed active-liveness attempts.
 *
 * Null, empty or machine-code messages are never shown to the end user; they fall back
 * to [GENERIC_FAILURE_TOKEN].
 */
enum class ActiveLivenessErrorCode(val code: String) {
    INVALID_STEP("invalid_step"),
    INVALID_METHOD("invalid_method"),
    LIVENESS_FAILED("liveness_failed"),
    SESSION_EXPIRED("session_expired"),
    SESSION_NOT_FOUND("session_not_found"),
    CAMERA_ERROR("camera_error"),
    NETWORK_ERROR("network_error"),
    SERVER_ERROR("server_error"),
    UNKNOWN("unknown");

    /**
     * Only these four codes allow a retry. Step, method and session errors and UNKNOWN are final.
     */
    val canRetry: Boolean
        get() = when (this) {
            LIVENESS_FAILED,
            CAMERA_ERROR,
            NETWORK_ERROR,
            SERVER_ERROR -> true
            else -> false
        }

    /**
     * Resolves the user-facing message token for this error code.
     *
     * - When [webMessage] is a human-readable string, it is forwarded as-is.
     * - When [webMessage] is a backend machine code (uppercase alphanumeric / underscore),
     *   or is null/empty, the SDK substitutes [GENERIC_FAILURE_TOKEN] — except for
     *   [LIVENESS_FAILED] with the machine code `TIMEOUT`, which maps to
     *   [LIVENESS_TIMEOUT_TOKEN].
     */
    fun userMessageToken(webMessage: String?): String? {
        // The result is never null. An absent message falls back to the generic token, and any
        // other path returns a non-null value.
        if (webMessage.isNullOrEmpty()) return GENERIC_FAILURE_TOKEN
        // The pattern is anchored and takes uppercase letters, digits and underscores only.
        // "TIMEOUT" counts as a machine code, but "Timeout" or any text with a space is forwarded
        // unchanged.
        if (MACHINE_CODE_REGEX.matches(webMessage)) {
            // The timeout token applies only to LIVENESS_FAILED. TIMEOUT on any other code
            // resolves to the generic token.
            return if (this == LIVENESS_FAILED && webMessage == "TIMEOUT") {
                LIVENESS_TIMEOUT_TOKEN
            } else {
                GENERIC_FAILURE_TOKEN
            }
        }
        return webMessage
    }

    companion object {
        /**
         * Matching is exact and case-sensitive, so an unlisted code becomes UNKNOWN.
         */
        fun from(code: String): ActiveLivenessErrorCode =
            entries.find { it.code == code } ?: UNKNOWN

        const val GENERIC_FAILURE_TOKEN = "face_upload_error"

        const val LIVENESS_TIMEOUT_TOKEN = "face_liveness_timeout"

        const val VERIFICATION_CANCELLED_TOKEN = "face_verification_cancelled"

        private val MACHINE_CODE_REGEX = Regex("^[A-Z0-9_]+$")
    }
}
