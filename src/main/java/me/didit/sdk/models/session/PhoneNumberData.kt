package me.didit.sdk.models.session

import me.didit.sdk.core.utils.CountryUtils

/**
 * Answer of a phone question: alpha-2 [countryCode], [callingCode] without "+", and the local
 * [number] as typed.
 */
data class PhoneNumberData(
    val countryCode: String = "",
    val callingCode: String = "",
    val number: String = "",
) {
    companion object {
        /** An empty number preset to [country] (alpha-2) and its calling code, when known. */
        fun initial(country: String?): PhoneNumberData =
            PhoneNumberData(
                countryCode = country ?: "",
                callingCode = country?.let { CountryUtils.alpha2ToCallingCode(it) } ?: "",
            )
    }
}
