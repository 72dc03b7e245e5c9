/*
 * Holds per-country phone channel settings and picks which channels to offer and which to
 * preselect. Lookups uppercase the given code, so they match only keys stored in uppercase, and
 * from copies raw keys unchanged, returning null for a null or empty map.
 */
package me.didit.sdk.models.session

/**
 * Allowed phone verification channels per country.
 */
data class PhoneAllowedChannels(
    val countries: Map<String, PhoneCountryChannels>,
) {
    val countryCount: Int get() = countries.size

    val hasCountryRestrictions: Boolean get() = countries.isNotEmpty()

    fun allowedCountryCodes(): List<String> = countries.keys.sorted()

    fun isCountryAllowed(countryCode: String): Boolean =
        countries.containsKey(countryCode.uppercase())

    fun countryChannels(countryCode: String): PhoneCountryChannels? =
        countries[countryCode.uppercase()]

    /**
     * A country absent from the map falls back to SMS alone.
     */
    fun channels(countryCode: String): List<PhoneChannel> =
        countries[countryCode.uppercase()]?.availableChannels ?: listOf(PhoneChannel.SMS)

    /**
     * Example: "ru" with sms and telegram gives TELEGRAM, a country offering only viber and voice
     * gives viber, first in value order, and an empty list gives SMS.
     */
    fun defaultChannel(countryCode: String): PhoneChannel {
        val available = channels(countryCode)
        if (countryCode.uppercase() in TELEGRAM_FIRST_COUNTRIES && PhoneChannel.TELEGRAM in available) {
            return PhoneChannel.TELEGRAM
        }
        if (PhoneChannel.WHATSAPP in available) return PhoneChannel.WHATSAPP
        if (PhoneChannel.SMS in available) return PhoneChannel.SMS
        return available.firstOrNull() ?: PhoneChannel.SMS
    }

    companion object {
        val TELEGRAM_FIRST_COUNTRIES = setOf("RU", "KZ", "UZ", "KG")

        fun from(raw: Map<String, PhoneCountryChannelsRaw>?): PhoneAllowedChannels? {
            if (raw.isNullOrEmpty()) return null
            return PhoneAllowedChannels(
                countries = raw.mapValues { (_, v) -> PhoneCountryChannels.from(v) },
            )
        }
    }
}
