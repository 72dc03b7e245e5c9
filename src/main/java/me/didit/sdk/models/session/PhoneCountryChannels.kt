/*
 * Wraps one country's channels and their retry limits. availableChannels sorts by API string, so
 * sms precedes telegram, viber, voice and whatsapp.
 */
package me.didit.sdk.models.session

/**
 * Available phone channels for one country.
 */
data class PhoneCountryChannels(
    val name: String,
    val channels: Map<PhoneChannel, PhoneChannelInfo>,
) {
    val availableChannels: List<PhoneChannel> get() = channels.keys.sortedBy { it.value }

    fun isChannelAvailable(channel: PhoneChannel): Boolean = channel in channels

    fun maxRetries(channel: PhoneChannel): Int? = channels[channel]?.maxRetries

    companion object {
        /**
         * Unknown channel names are dropped, and null channels give an empty map.
         */
        fun from(raw: PhoneCountryChannelsRaw): PhoneCountryChannels =
            PhoneCountryChannels(
                name = raw.name,
                channels = raw.channels?.mapNotNull { (key, value) ->
                    PhoneChannel.from(key)?.let { it to PhoneChannelInfo.from(value) }
                }?.toMap().orEmpty(),
            )
    }
}
