package me.didit.sdk.models

import me.didit.sdk.core.utils.CountryUtils
import java.text.Normalizer
import java.util.Locale

/**
 * An ISO 3166 country: [code] is its alpha-3 code, [alpha2Code] its alpha-2 code. The [name] is
 * rendered in the SDK's language.
 */
data class Country(val code: String, val alpha2Code: String) {

    /** Display name in the SDK's language. */
    val name: String get() = CountryUtils.getCountryName(alpha2Code)

    /** Short label put before a company's registration number: the country's alpha-2 code. */
    val registeredNumberLabel: String get() = alpha2Code

    companion object {
        /** Every ISO country, sorted by name. */
        fun all(): List<Country> = Locale.getISOCountries().mapNotNull { fromAlpha2(it) }.sortedBy { it.name }

        /** The country for an alpha-2 code, or null when the code is unknown. */
        fun fromAlpha2(alpha2: String): Country? {
            val upper = alpha2.trim().uppercase(Locale.ROOT)
            return CountryUtils.alpha2ToAlpha3(upper)?.let { Country(it, upper) }
        }

        /**
         * The country for an alpha-3 code or a country name (in the SDK's language or English),
         * or null when nothing matches.
         */
        fun from(value: String): Country? {
            val v = value.trim()
            CountryUtils.alpha3ToAlpha2(v)?.let { return fromAlpha2(it) }
            return Locale.getISOCountries().firstOrNull { a2 ->
                CountryUtils.getCountryName(a2).equals(v, ignoreCase = true) ||
                    Locale("", a2).getDisplayCountry(Locale.ENGLISH).equals(v, ignoreCase = true)
            }?.let { fromAlpha2(it) }
        }

        /** Resolves an alpha-2 code first, then anything [from] accepts. */
        fun fromAny(value: String): Country? = fromAlpha2(value) ?: from(value)

        /** The known countries among [codes] (alpha-2 or alpha-3), without duplicates, sorted by name. */
        fun fromAllowedCodes(codes: List<String>): List<Country> =
            codes.mapNotNull { fromAny(it) }.distinctBy { it.code }.sortedBy { it.name }

        /**
         * The countries of [from] whose name contains [query] (ignoring case and diacritics) or
         * whose alpha-2 or alpha-3 code equals it. A blank query returns [from] unchanged.
         */
        fun search(query: String, from: List<Country>): List<Country> {
            val q = query.trim().withoutDiacritics().lowercase(Locale.ROOT)
            if (q.isEmpty()) return from
            return from.filter {
                it.name.withoutDiacritics().lowercase(Locale.ROOT).contains(q) ||
                    it.code.equals(q, ignoreCase = true) || it.alpha2Code.equals(q, ignoreCase = true)
            }
        }
    }
}

private val COMBINING_MARKS = Regex("\\p{Mn}+")

/** This text with its accents and other combining marks removed, e.g. "Côte d’Ivoire" → "Cote d’Ivoire". */
fun String.withoutDiacritics(): String =
    Normalizer.normalize(this, Normalizer.Form.NFD).replace(COMBINING_MARKS, "")
