/*
 * Holds a Gson-mapped phone delivery status and derives from it whether delivery has settled and,
 * for a failed delivery, a PhoneDeliveryFailure with missing fields given defaults.
 */
package me.didit.sdk.features.phone

import com.google.gson.annotations.SerializedName

data class PhoneDeliveryStatus(
    @SerializedName("delivery") val delivery: Delivery? = null,
    @SerializedName("can_retry") val canRetry: Boolean? = null,
    @SerializedName("retry_after_seconds") val retryAfterSeconds: Int? = null
) {
    data class Delivery(
        @SerializedName("status") val status: String? = null,
        @SerializedName("channel") val channel: String? = null,
        @SerializedName("reason") val reason: String? = null
    )

    /**
     * Only the statuses "delivered" and "failed" count as final; a null delivery or any other
     * status reads as not final.
     */
    val isFinal: Boolean
        get() = delivery?.status == DELIVERED || delivery?.status == FAILED

    val failure: PhoneDeliveryFailure?
        get() {
            val d = delivery ?: return null
            if (d.status != FAILED) return null
            // Null channel and reason become empty strings and a null canRetry becomes false; a
            // missing or negative retry delay, such as -5, becomes 0.
            return PhoneDeliveryFailure(
                channel = d.channel.orEmpty(),
                reason = d.reason.orEmpty(),
                canRetry = canRetry == true,
                retryAfterSeconds = retryAfterSeconds?.coerceAtLeast(0) ?: 0
            )
        }

    companion object {
        private const val DELIVERED = "delivered"
        private const val FAILED = "failed"
    }
}
