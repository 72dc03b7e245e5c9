package me.didit.sdk.core.localization

import java.util.Locale

/**
 * A language the SDK UI can be shown in. [code] is the SDK's language code (sent to the backend
 * and used for Android resources); [localeTag] is the BCP 47 tag used for [locale] formatting.
 */
enum class SupportedLanguage(val code: String, private val localeTag: String = code) {
    ENGLISH("en"),
    SPANISH("es"),
    FRENCH("fr"),
    GERMAN("de"),
    PORTUGUESE("pt"),
    ITALIAN("it"),
    ARABIC("ar"),
    DUTCH("nl"),
    POLISH("pl"),
    ROMANIAN("ro"),
    TURKISH("tr"),
    JAPANESE("ja"),
    CZECH("cs"),
    MONTENEGRIN("me", "sr-Latn-ME");

    /** Locale for formatting dates, numbers and names in this language. */
    val locale: Locale get() = Locale.forLanguageTag(localeTag)

    /** The code Android resource qualifiers are resolved with ("pt-BR" style). */
    val androidResourceCode: String get() = code

    /** Written right to left. */
    val isRtl: Boolean get() = this == ARABIC

    /** Non-Latin script: set in the plain body font, without the mono face or letter spacing. */
    val usesPlainType: Boolean get() = this == ARABIC || this == JAPANESE

    companion object {
        /** The language with this code (case-insensitive, "_" read as "-"), or null. */
        fun fromCode(code: String): SupportedLanguage? {
            val normalized = code.trim().replace('_', '-')
            return entries.firstOrNull { it.code.equals(normalized, ignoreCase = true) }
        }

        /**
         * The device's language: its full tag, else its base language (so "es-MX" gives Spanish),
         * else English.
         */
        fun fromDeviceLocale(): SupportedLanguage {
            val device = Locale.getDefault()
            val tag = device.toLanguageTag()
            return fromCode(tag)
                ?: entries.firstOrNull { it.localeTag.equals(tag, ignoreCase = true) }
                ?: fromCode(device.language) ?: ENGLISH
        }
    }
}
