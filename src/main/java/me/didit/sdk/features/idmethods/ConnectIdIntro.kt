/*
 * Picks one of four intro variants from a content type string, with DEFAULT covering anything
 * unmatched.
 */
package me.didit.sdk.features.idmethods

/** ConnectID onboarding intro resolved from a content type string. */
enum class ConnectIdIntro {
    DEFAULT,
    VERIFY_ACCOUNT,
    SIGN_UP,
    BANK_DETAILS_PLUS_PERSONAL_INFO;

    companion object {
        /**
         * Matching is exact and case-sensitive, so null, blank or "Sign-Up" all yield DEFAULT.
         */
        fun from(type: String?): ConnectIdIntro = when (type) {
            "sign-up" -> SIGN_UP
            "verify-account" -> VERIFY_ACCOUNT
            "bank-details-plus-personal-info" -> BANK_DETAILS_PLUS_PERSONAL_INFO
            else -> DEFAULT
        }
    }
}
