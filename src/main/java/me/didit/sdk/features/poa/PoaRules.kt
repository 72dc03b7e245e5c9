package me.didit.sdk.features.poa

import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.PoaDocumentsAllowed

/**
 * Pure, dependency-free PoA business rules.
 */
internal object PoaRules {

    /**
     * The configured PoA document age limit (months) for [countryCode] + [type], resolved through the
     * [PoaDocumentsAllowed] model. `null` when the client config has no positive age limit for this
     * combination — in which case the age gate stays off.
     */
    fun cutoffMonths(allowed: PoaDocumentsAllowed?, countryCode: String?, type: POADocumentType?): Int? {
        // Any missing input turns the age gate off rather than failing.
        if (allowed == null || countryCode == null || type == null) return null
        // A disabled document type never gets an age gate, even if an age is configured for it.
        if (!allowed.isDocumentEnabled(type, countryCode)) return null
        val months = allowed.ageMonths(type, countryCode)
        // Zero or negative limits count as "no limit": 0 gives null, 6 gives 6.
        return if (months != null && months > 0) months else null
    }

    /**
     * The body's document selection for a country, or `null` to show the picker.
     *
     * - Empty enabled documents → `null`.
     * - [selected] enabled for [countryCode] → kept (re-opening keeps the confirmed choice).
     * - Otherwise: auto-select the first **only** when [initial] is true (the very first open); a country
     *   re-select returns `null`.
     */
    fun documentSelection(
        allowed: PoaDocumentsAllowed?,
        countryCode: String?,
        selected: POADocumentType?,
        initial: Boolean = false,
    ): POADocumentType? {
        // With no country or config the list is empty, so neither branch below can return a
        // document.
        val enabled = if (countryCode != null && allowed != null) allowed.enabledDocuments(countryCode) else emptyList()
        if (selected != null && enabled.contains(selected)) return selected
        return if (initial) enabled.firstOrNull() else null
    }

    /**
     * The cutoff date: [months] calendar months before [today], in the system default calendar.
     */
    fun cutoffDate(months: Int, today: Date = Date()): Date {
        val cal = Calendar.getInstance().apply { time = today }
        // Calendar clamps to the month's last day, e.g. 6 months before 2024-08-31 is 2024-02-29.
        cal.add(Calendar.MONTH, -months)
        return cal.time
    }

    /** Format a date as the SDK's customer-facing long date string, e.g. "January 24, 2024" (en_US). */
    fun formatDate(date: Date, locale: Locale): String =
        DateFormat.getDateInstance(DateFormat.LONG, locale).format(date)

    /**
     * Localized, alphabetically sorted language *names* for the enabled codes in a PoA `languages` map
     * (`{code: Bool}`, false entries discarded). Falls back to the raw code when the platform can't
     * resolve a display name.
     */
    fun languageNames(languages: Map<String, Boolean>?, locale: Locale): List<String> =
        (languages ?: emptyMap())
            .filterValues { it }
            .keys
            .map { code ->
                val name = Locale(code.lowercase()).getDisplayLanguage(locale)
                // getDisplayLanguage echoes the code back when it has no name for it. Comparing
                // ignoring case catches that echo. Sorting is plain string order, not locale
                // collation.
                if (name.isNullOrEmpty() || name.equals(code, ignoreCase = true)) code else name
            }
            .sorted()
}
