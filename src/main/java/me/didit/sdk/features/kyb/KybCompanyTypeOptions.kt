package me.didit.sdk.features.kyb

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Decodes the KYB meta `options` array.
 * Entries missing a string `code` or a non-empty string `label` are skipped;
 * malformed input yields an empty list.
 */
internal fun parseKybCompanyTypeOptions(body: String?): List<KybCompanyTypeOption> = runCatching {
    // A null body parses like an empty one; that or a missing options array throws and yields an
    // empty list.
    JsonParser.parseString(body.orEmpty())
        .asJsonObject.getAsJsonArray("options")
        .mapNotNull { element ->
            val obj = element as? JsonObject ?: return@mapNotNull null
            // Code is kept untrimmed and may be empty; only the label must be non-blank.
            val code = obj.stringOrNull("code") ?: return@mapNotNull null
            val label = obj.stringOrNull("label")?.trim().orEmpty()
            if (label.isEmpty()) null else KybCompanyTypeOption(code, label)
        }
}.getOrDefault(emptyList())

/**
 * Numbers, booleans and JSON null count as missing rather than being converted.
 */
private fun JsonObject.stringOrNull(key: String): String? =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

/**
 * Resolves the company field's selection state from its current [companyType]
 * text: an exact (case-insensitive, trimmed) label match wins, any other
 * non-blank text counts as a custom value, and blank text is [None] — unless
 * [otherPicked] marks an "Other" choice that has no text yet.
 */
internal fun kybCompanyTypeSelection(
    companyType: String,
    options: List<KybCompanyTypeOption>,
    otherPicked: Boolean = false,
): KybCompanyTypeSelection {
    val trimmed = companyType.trim()
    // When labels differ only in case, the first listed option wins.
    options.firstOrNull { it.label.equals(trimmed, ignoreCase = true) }
        ?.let { return KybCompanyTypeSelection.Option(it) }
    return if (trimmed.isNotEmpty() || otherPicked) KybCompanyTypeSelection.Other
    else KybCompanyTypeSelection.None
}
