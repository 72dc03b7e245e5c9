package me.didit.sdk.features.bank

enum class BankFailure {
    /** The user stopped or declined the bank connection. */
    CANCELLED,

    /** The flow timed out. */
    TIMEOUT,

    /** The institution or setup is not supported. */
    UNSUPPORTED,

    /** Connected, but no eligible account was found. */
    ACCOUNT_UNUSABLE,

    /** The institution or provider is unavailable. */
    OUTAGE,

    /** The consent expired or was revoked. */
    REVOKED,

    /** The micro-deposit or statement fallback was rejected. */
    FALLBACK_REJECTED,

    /** The account could not be found to verify it. */
    UNABLE_TO_VERIFY,

    /** No attempts are left. */
    ATTEMPTS_EXHAUSTED,

    /** The micro-deposit amounts entered did not match. */
    INCORRECT_AMOUNTS,

    /** The connection method is not offered for this country. */
    UNAVAILABLE,

    /** Any other or unknown failure. */
    FAILED;

    /** Whether the user may try again after this failure. */
    val isRetryable: Boolean
        get() = when (this) {
            CANCELLED, TIMEOUT, UNSUPPORTED, ACCOUNT_UNUSABLE, OUTAGE, FALLBACK_REJECTED, UNABLE_TO_VERIFY,
            INCORRECT_AMOUNTS, UNAVAILABLE -> true
            // These three are final. The when has no else branch, so a new constant must be put on
            // one side here.
            REVOKED, ATTEMPTS_EXHAUSTED, FAILED -> false
        }

    companion object {
        /**
         * A null or unknown reason and status both resolve to FAILED, which is not retryable.
         * Reason codes are matched exactly as given.
         */
        fun from(status: String?, reasonCode: String?, typedAccount: Boolean = false): BankFailure {
            // The reason code wins over the status when both are known.
            val code = reasonCode
            val resolved = when {
                // For example, reason "TIMEOUT" with status "cancelled" gives TIMEOUT.
                code != null && code in byReason -> byReason.getValue(code)
                status != null && status in byStatus -> byStatus.getValue(status)
                else -> FAILED
            }
            // For a typed account, an unusable account is reported as unable to verify.
            return if (typedAccount && resolved == ACCOUNT_UNUSABLE) UNABLE_TO_VERIFY else resolved
        }

        /**
         * A start refusal code is looked up as given, then uppercased against the reason codes, so
         * "timeout" gives TIMEOUT. Anything else, including null, is treated as a retryable
         * outage.
         */
        fun fromStartError(code: String?): BankFailure =
            (if (code != null) byStartRefusal[code] ?: byReason[code.uppercase()] else null) ?: OUTAGE

        /** Reason codes reported by the API, mapped to failures. */
        private val byReason: Map<String, BankFailure> = mapOf(
            "USER_CANCELLED" to CANCELLED,
            "CONSENT_DENIED" to CANCELLED,
            "BANK_AUTH_FAILED" to CANCELLED,
            "TIMEOUT" to TIMEOUT,
            "INSTITUTION_UNSUPPORTED" to UNSUPPORTED,

            "NO_ELIGIBLE_ACCOUNT" to ACCOUNT_UNUSABLE,
            "INSTITUTION_DOWN" to OUTAGE,
            "PROVIDER_UNAVAILABLE" to OUTAGE,
            "PROVIDER_AUTH_ERROR" to OUTAGE,
            "CONSENT_EXPIRED" to REVOKED,
            "USER_REVOKED" to REVOKED,
            "CUSTOMER_REVOKED" to REVOKED,
            "STATE_MISMATCH" to FAILED,
            "RETURN_URL_REJECTED" to FAILED,

            "ATTEMPTS_EXHAUSTED" to ATTEMPTS_EXHAUSTED,

            "ACCOUNT_NOT_FOUND" to UNABLE_TO_VERIFY,
            "MICRODEPOSITS_MISMATCH" to FALLBACK_REJECTED,
            "STATEMENT_REJECTED" to FALLBACK_REJECTED,
            "MICRODEPOSIT_AMOUNTS_INCORRECT" to INCORRECT_AMOUNTS,
        )

        /**
         * Status "failed" maps to the retryable OUTAGE, while an unmapped status gives the final
         * FAILED.
         */
        private val byStatus: Map<String, BankFailure> = mapOf(
            "cancelled" to CANCELLED,
            "timeout" to TIMEOUT,
            "unsupported" to UNSUPPORTED,
            "revoked" to REVOKED,
            "expired" to REVOKED,
            "failed" to OUTAGE,
        )

        /** Error codes with which the API refuses to start a verification. */
        private val byStartRefusal: Map<String, BankFailure> = mapOf(
            "coverage_gap" to UNSUPPORTED,
            "institution_unknown" to UNSUPPORTED,
            "institution_not_oauth" to UNSUPPORTED,
            "institution_not_allowed" to UNSUPPORTED,
            "ownership_required" to UNSUPPORTED,
            "provider_credentials_missing" to UNSUPPORTED,
        ) + BankMethod.UNAVAILABLE_CODES.associateWith { UNAVAILABLE }
    }
}
