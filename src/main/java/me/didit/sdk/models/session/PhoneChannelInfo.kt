/*
 * Holds a channel's resend retry limit, copied as is from its raw form.
 */
package me.didit.sdk.models.session

/**
 * Resend retry limit for one phone channel.
 */
data class PhoneChannelInfo(val maxRetries: Int) {

    companion object {
        fun from(raw: PhoneChannelInfoRaw) = PhoneChannelInfo(maxRetries = raw.maxRetries)
    }
}
