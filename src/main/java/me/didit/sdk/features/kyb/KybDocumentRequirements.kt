/*
 * Prepares KYB document requirement text: it lowers a label for use mid-sentence, renders ISO
 * dates per locale, and builds requirement rows. Rows come from either the must-show/should-match
 * lists or the legacy mustMatch list. Each row holds a field key and trimmed, non-empty, distinct
 * values, and a requirement whose values end up empty yields no row.
 */
package me.didit.sdk.features.kyb

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import me.didit.sdk.models.kyb.KybDocumentRequirements

internal fun kybDocumentInSentence(label: String, locale: Locale): String {
    if (locale.language == "de") return label
    val second = label.getOrNull(1)
    // Labels whose second character is uppercase, such as "VAT", keep their case; otherwise only
    // the first character is lowered, so "Company name" becomes "company name". German labels are
    // returned unchanged. The empty check must precede first(), which throws on an empty string.
    val preservesPartialAcronym = second?.isUpperCase() == true
    if (preservesPartialAcronym || label.isEmpty()) return label
    return label.first().toString().lowercase(locale) + label.drop(1)
}

// Render date-only document values timezone-safely without ever silently changing components.
internal fun formatKybDocumentDate(value: String, locale: Locale, compact: Boolean = false): String {
    // Only exact yyyy-MM-dd strings are parsed, and non-lenient parsing rejects values like
    // 2024-02-30, which are returned unchanged. Parsing and formatting both use UTC, so the
    // displayed day is the stored one rather than one shifted by the device zone.
    if (!value.matches(Regex("""[0-9]{4}-[0-9]{2}-[0-9]{2}"""))) return value
    val utc = TimeZone.getTimeZone("UTC")
    val date = runCatching {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = utc
            isLenient = false
        }.parse(value)
    }.getOrNull() ?: return value
    val formatter = when {
        // Compact English uses a fixed pattern, so 2024-03-05 becomes "5 Mar 2024"; other locales
        // use the system MEDIUM or LONG style.
        compact && locale.language == "en" -> SimpleDateFormat("d MMM yyyy", locale)
        else -> DateFormat.getDateInstance(
            if (compact) DateFormat.MEDIUM else DateFormat.LONG,
            locale,
        )
    }
    formatter.timeZone = utc
    return formatter.format(date)
}

private fun requirementRowsValues(vararg values: String?): List<String> =
    values
        .mapNotNull { it?.trim()?.takeIf(String::isNotEmpty) }
        .distinct()

// Rows describing what a saved document must show and should match. The must-show/should-match
// contract is preferred; without it the legacy must-match list is split by severity, with critical
// registration and tax numbers merged into one alternative row.
internal fun KybDocumentRequirements.requirementRows(subtype: String? = null): KybRequirementRows {
    if (mustShow == null && shouldMatch == null) {
        val required = if (subtype != null)
            mustMatch.orEmpty().filterNot { subtype in it.notRequiredForSubtypes.orEmpty() }
        else mustMatch.orEmpty()
        val identifierAlternatives = mutableSetOf<String>()
        val mustShow = buildList {
            required.forEach { critical ->
                val values = requirementRowsValues(critical.value)
                if (values.isEmpty()) return@forEach
                // Critical registration or tax numbers are pooled instead of getting their own
                // rows. Non-critical entries are skipped here and collected as shouldMatch below.
                if (critical.severity == "critical" && critical.field in setOf("registration_number", "tax_number")) {
                    identifierAlternatives.addAll(values)
                } else if (critical.severity == "critical") {
                    add(KybRequirementRow(critical.field, values))
                }
            }
        }.toMutableList()
        if (identifierAlternatives.isNotEmpty()) {
            // The pooled identifier row goes right after company_name, or first when there is
            // none. For example, [company_name, address] becomes [company_name,
            // registration_or_tax, address].
            val insertAt = mustShow.indexOfFirst { it.field == "company_name" }.takeIf { it >= 0 }?.plus(1) ?: 0
            mustShow.add(insertAt, KybRequirementRow("registration_or_tax", identifierAlternatives.toList()))
        }
        val shouldMatch = buildList {
            required.filter { it.severity != "critical" }
                .forEach {
                    val values = requirementRowsValues(it.value)
                    if (values.isNotEmpty()) add(KybRequirementRow(it.field, values))
                }
        }
        return KybRequirementRows(mustShow, shouldMatch)
    }
    // Subtype filtering on this path applies to mustShow only; shouldMatch rows are kept for every
    // subtype.
    val mustShow = mustShow.orEmpty()
        .filterNot { subtype != null && subtype in it.notRequiredForSubtypes.orEmpty() }
        .mapNotNull { critical ->
            val values = if (critical.field == "registration_number")
                requirementRowsValues(critical.value, critical.taxNumber)
            else requirementRowsValues(critical.value)
            KybRequirementRow(
                field = if (critical.field == "registration_number") "registration_or_tax" else critical.field,
                values = values,
            ).takeIf { values.isNotEmpty() }
        }
    
    val shouldMatch = shouldMatch.orEmpty().mapNotNull { matching ->
        val values = requirementRowsValues(matching.value)
        KybRequirementRow(matching.field, values).takeIf { values.isNotEmpty() }
    }
    return KybRequirementRows(mustShow, shouldMatch)
}
