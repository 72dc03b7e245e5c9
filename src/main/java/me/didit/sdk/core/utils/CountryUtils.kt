package me.didit.sdk.core.utils

import com.google.i18n.phonenumbers.PhoneNumberUtil
import me.didit.sdk.DiditSdk
import java.util.Locale
import java.util.MissingResourceException

/**
 * ISO country-code conversions (from [Locale]), calling codes (from libphonenumber), country
 * names in the SDK's language and flag image URLs.
 */
object CountryUtils {

    private val phoneUtil: PhoneNumberUtil get() = PhoneNumberUtil.getInstance()

    private val alpha3Index: Map<String, String> by lazy {
        Locale.getISOCountries().mapNotNull { a2 -> alpha2ToAlpha3(a2)?.let { it to a2 } }.toMap()
    }

    /** Every ISO country that has a calling code, as (alpha-2, calling code without "+") pairs. */
    val allCountriesWithCallingCodes: List<Pair<String, String>> by lazy {
        Locale.getISOCountries().mapNotNull { a2 -> alpha2ToCallingCode(a2)?.let { a2 to it } }
    }

    /** "GB" → "GBR"; null for an unknown code. */
    fun alpha2ToAlpha3(alpha2: String): String? {
        if (alpha2.length != 2) return null
        return try {
            Locale("", alpha2.uppercase(Locale.ROOT)).isO3Country.takeIf { it.length == 3 }
        } catch (e: MissingResourceException) {
            null
        }
    }

    /** "GBR" → "GB"; null for an unknown code. */
    fun alpha3ToAlpha2(alpha3: String): String? = alpha3Index[alpha3.uppercase(Locale.ROOT)]

    /** "GB" → "44"; null when the country has no calling code. */
    fun alpha2ToCallingCode(alpha2: String): String? =
        alpha2.uppercase(Locale.ROOT).takeIf { it in phoneUtil.supportedRegions }
            ?.let { phoneUtil.getCountryCodeForRegion(it).toString() }

    /** "44" → "GB": the main country of a calling code; null when it belongs to no country. */
    fun callingCodeToAlpha2(callingCode: String): String? {
        val code = callingCode.takeUnless { it.startsWith("0") }?.toIntOrNull() ?: return null
        return phoneUtil.getRegionCodeForCountryCode(code)
            .takeIf { it != UNKNOWN_REGION && it != PhoneNumberUtil.REGION_CODE_FOR_NON_GEO_ENTITY }
    }

    /** Name of an alpha-2 or alpha-3 code in the SDK's language; the code itself when unknown. */
    fun getCountryName(code: String): String {
        val alpha2 = toAlpha2(code) ?: return code
        return Locale("", alpha2).getDisplayCountry(DiditSdk.sdkLocale).takeIf { it.isNotBlank() } ?: code
    }

    /** PNG flag URL for an alpha-2 or alpha-3 code (any case); null for an unknown code. */
    fun getFlagUrl(countryCode: String): String? =
        toAlpha2(countryCode)?.let { "$FLAG_BASE_URL${it.lowercase(Locale.ROOT)}.png" }

    private fun toAlpha2(code: String): String? {
        val trimmed = code.trim()
        return when (trimmed.length) {
            2 -> trimmed.uppercase(Locale.ROOT).takeIf { alpha2ToAlpha3(it) != null }
            3 -> alpha3ToAlpha2(trimmed)
            else -> null
        }
    }

    private const val UNKNOWN_REGION = "ZZ"
    private const val FLAG_BASE_URL = "https://flagcdn.com/w80/"
}
