package me.didit.sdk.features.phone

/**
 * Why a sent code may not have reached the user on a given channel.
 */
data class PhoneDeliveryFailure(
    val channel: String,
    val reason: String,
    val canRetry: Boolean,
    /** Seconds to wait before retrying. */
    val retryAfterSeconds: Int,
) {
    /** True when the call was not answered or the line was busy. */
    val wasUnanswered: Boolean
        get() = reason == "no_answer" || reason == "busy"
}
