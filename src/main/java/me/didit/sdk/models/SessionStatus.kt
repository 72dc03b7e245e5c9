package me.didit.sdk.models

/**
 * Status of a verification session. [jsonValue] is the string the API sends in `status`.
 */
enum class SessionStatus(val jsonValue: String) {
    NOT_STARTED("Not Started"),
    IN_PROGRESS("In Progress"),
    AWAITING_USER("Awaiting User"),
    RESUBMITTED("Resubmitted"),
    PRE_REVIEW("Pre Review"),
    IN_REVIEW("In Review"),
    APPROVED("Approved"),
    DECLINED("Declined"),
    EXPIRED("Expired"),
    ABANDONED("Abandoned"),
    KYC_EXPIRED("Kyc Expired");

    /** The status as shown to people; the API already sends it in that wording. */
    val displayText: String get() = jsonValue

    /** True once the user has nothing left to do: a decision, a review, or an ended session. */
    val isFinal: Boolean
        get() = when (this) {
            APPROVED, DECLINED, IN_REVIEW, EXPIRED, ABANDONED, KYC_EXPIRED -> true
            NOT_STARTED, IN_PROGRESS, AWAITING_USER, RESUBMITTED, PRE_REVIEW -> false
        }

    /** True when the session itself has expired. */
    fun isExpired(): Boolean = this == EXPIRED

    companion object {
        /** The status whose [jsonValue] equals [value], or null when none does. */
        fun fromJsonValue(value: String?): SessionStatus? = entries.firstOrNull { it.jsonValue == value }
    }
}
