package me.didit.sdk.core.utils

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber
import java.util.Locale

/** Phone-number checks and formatting on top of libphonenumber. */
object PhoneValidator {

    private val util: PhoneNumberUtil get() = PhoneNumberUtil.getInstance()

    /** Whether [phone] (national digits) is a valid number under [callingCode]. */
    fun validate(phone: String, callingCode: String): Boolean =
        parse(phone, callingCode, null)?.let { util.isValidNumber(it) } == true

    /** E.164 form sent to the API, e.g. "+447911123456" (national trunk prefix dropped). */
    fun formatForAPI(phone: String, callingCode: String): String =
        parse(phone, callingCode, null)?.let { util.format(it, PhoneNumberFormat.E164) }
            ?: "+$callingCode${phone.filter(Char::isDigit)}"

    /** International display form, e.g. "+44 7911 123456"; [alpha2] is the number's country. */
    fun formatForDisplay(phone: String, callingCode: String, alpha2: String): String =
        parse(phone, callingCode, alpha2)?.let { util.format(it, PhoneNumberFormat.INTERNATIONAL) }
            ?: "+$callingCode ${phone.filter(Char::isDigit)}"

    /**
     * Splits the digits of an international number (without "+" or "00") into a country calling
     * code and the national rest, e.g. "447911" → ("44", "7911"); null when no country's calling
     * code starts it.
     */
    fun splitInternational(digits: String): Pair<String, String>? =
        (1..minOf(MAX_CALLING_CODE_LENGTH, digits.length)).firstNotNullOfOrNull { n ->
            digits.take(n).takeIf { CountryUtils.callingCodeToAlpha2(it) != null }?.let { it to digits.drop(n) }
        }

    /**
     * The country to show for [callingCode] among the countries sharing it, limited to
     * [allowedCountryCodes] when given: [locationAlpha2], else [baseAlpha2], else the calling
     * code's main country. Null when no country sharing the code is allowed.
     */
    fun prefilledCountry(
        callingCode: String,
        locationAlpha2: String?,
        baseAlpha2: String?,
        allowedCountryCodes: List<String>?,
    ): String? {
        val code = callingCode.toIntOrNull() ?: return null
        val allowed = allowedCountryCodes?.map { it.uppercase(Locale.ROOT) }
        val candidates = util.getRegionCodesForCountryCode(code)
            .filter { it != PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY && (allowed == null || it in allowed) }
        return listOfNotNull(locationAlpha2, baseAlpha2).map { it.uppercase(Locale.ROOT) }
            .firstOrNull { it in candidates } ?: candidates.firstOrNull()
    }

    private fun parse(phone: String, callingCode: String, region: String?): PhoneNumber? {
        val digits = phone.filter(Char::isDigit)
        if (digits.isEmpty()) return null
        return try {
            util.parse("+$callingCode$digits", region?.uppercase(Locale.ROOT))
        } catch (e: NumberParseException) {
            null
        }
    }

    private const val MAX_CALLING_CODE_LENGTH = 3
}
