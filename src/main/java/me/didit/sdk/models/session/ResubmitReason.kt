package me.didit.sdk.models.session

/** Why a feature must be redone: the [feature] name and the [reason] code. */
data class ResubmitReason(
    val feature: String,
    val reason: String,
) {
    companion object {
        /** A missing feature becomes "UNKNOWN" and a missing reason an empty code. */
        fun from(raw: ResubmitReasonRaw): ResubmitReason =
            ResubmitReason(feature = raw.feature ?: "UNKNOWN", reason = raw.reason.orEmpty())
    }
}
