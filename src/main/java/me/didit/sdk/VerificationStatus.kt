package me.didit.sdk

/** Overall status of an identity verification session. */
enum class VerificationStatus(val rawValue: String) {
    /** The verification has been approved. */
    APPROVED("Approved"),

    /** The verification is pending. */
    PENDING("Pending"),

    /** The verification has been declined. */
    DECLINED("Declined");

    val isApproved: Boolean get() = this == APPROVED
    val isPending: Boolean get() = this == PENDING
    val isDeclined: Boolean get() = this == DECLINED

    companion object {
        /** Case-insensitive lookup by raw value; unknown values map to [PENDING]. */
        fun fromRawValue(value: String): VerificationStatus {
            // Unrecognised strings, including an empty one, fall back to PENDING instead of
            // throwing; matching ignores case, so "approved" maps to APPROVED.
            return entries.find { it.rawValue.equals(value, ignoreCase = true) } ?: PENDING
        }
    }
}
