/*
 * Builds the text and layout for a KYB document group card in Compose. Static tables map group
 * keys to their subtype codes, and map subtype and group codes to string resources.
 * acceptedDocumentSubtypes turns either backend-resolved subtypes or the static table plus
 * per-subtype config into subtypes with age caps in days. The label and age helpers turn those
 * into localized text. DocumentGroupCard combines them: it shows either the documents already
 * added for the group or a purpose sentence with an age line, then an Added chip or an Add button.
 */
package me.didit.sdk.features.kyb.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.kyb.formatKybDocumentDate
import me.didit.sdk.features.kyb.kybDocumentInSentence
import me.didit.sdk.models.kyb.KybAcceptedDocumentSubtype
import me.didit.sdk.models.kyb.KybAddedDocument
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.ui.components.VfTile
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Subtype codes accepted by each group when no backend-resolved list is given. mapOf keeps
 * insertion order, which sets the group display order exposed below. OTHER maps to an empty list,
 * so the static path gives it no subtypes.
 */
private val KYB_SUBTYPES_BY_GROUP = mapOf(
    "LEGAL_PRESENCE" to listOf("REGISTRY_EXCERPT", "CERTIFICATE_OF_INCORPORATION", "CERTIFICATE_OF_GOOD_STANDING", "CERTIFICATE_OF_INCUMBENCY", "BUSINESS_LICENSE", "TAX_REGISTRATION"),
    "COMPANY_DETAILS" to listOf("CONFIRMATION_STATEMENT", "ANNUAL_RETURN", "STATEMENT_OF_INFORMATION"),
    "OWNERSHIP_STRUCTURE" to listOf("SHAREHOLDER_REGISTRY", "ARTICLES_OF_ASSOCIATION", "MEMORANDUM_OF_ASSOCIATION"),
    "REPRESENTATIVES_AUTHORIZATION" to listOf("DIRECTOR_REGISTRY", "POWER_OF_ATTORNEY", "TRUST_AGREEMENT"),
    "OTHER" to emptyList(),
)

/** Document group keys in display order. */
internal val documentGroupKeys: List<String> = KYB_SUBTYPES_BY_GROUP.keys.toList()

/**
 * String resources for subtype codes; documentSubtypeLabel falls back to the UNKNOWN string for
 * any code missing here.
 */
private val SUBTYPE_LABELS: Map<String, Int> = mapOf(
    "CERTIFICATE_OF_INCORPORATION"   to R.string.didit_kyb_subtype_certificate_of_incorporation,
    "CERTIFICATE_OF_GOOD_STANDING"   to R.string.didit_kyb_subtype_certificate_of_good_standing,
    "CERTIFICATE_OF_INCUMBENCY"      to R.string.didit_kyb_subtype_certificate_of_incumbency,
    "REGISTRY_EXCERPT"               to R.string.didit_kyb_subtype_registry_excerpt,
    "BUSINESS_LICENSE"               to R.string.didit_kyb_subtype_business_license,
    "TAX_REGISTRATION"               to R.string.didit_kyb_subtype_tax_registration,
    "CONFIRMATION_STATEMENT"         to R.string.didit_kyb_subtype_confirmation_statement,
    "ANNUAL_RETURN"                  to R.string.didit_kyb_subtype_annual_return,
    "STATEMENT_OF_INFORMATION"       to R.string.didit_kyb_subtype_statement_of_information,
    "SHAREHOLDER_REGISTRY"           to R.string.didit_kyb_subtype_shareholder_registry,
    "MEMORANDUM_OF_ASSOCIATION"      to R.string.didit_kyb_subtype_memorandum_of_association,
    "ARTICLES_OF_ASSOCIATION"        to R.string.didit_kyb_subtype_articles_of_association,
    "DIRECTOR_REGISTRY"              to R.string.didit_kyb_subtype_director_registry,
    "POWER_OF_ATTORNEY"              to R.string.didit_kyb_subtype_power_of_attorney,
    "TRUST_AGREEMENT"                to R.string.didit_kyb_subtype_trust_agreement,
    "UNKNOWN"                        to R.string.didit_kyb_subtype_unknown,
)

/**
 * String resources for group names; getDocumentGroupLabel humanizes any key missing here instead
 * of failing.
 */
private val GROUP_LABELS: Map<String, Int> = mapOf(
    "LEGAL_PRESENCE"                 to R.string.didit_kyb_doc_group_legal_presence,
    "COMPANY_DETAILS"                to R.string.didit_kyb_doc_group_company_details,
    "OWNERSHIP_STRUCTURE"            to R.string.didit_kyb_doc_group_ownership_structure,
    "REPRESENTATIVES_AUTHORIZATION"  to R.string.didit_kyb_doc_group_representatives_authorization,
    "OTHER"                          to R.string.didit_kyb_doc_group_other,
)

/**
 * Recomputed from GROUP_LABELS on each read; its five keys are the same as those of
 * KYB_SUBTYPES_BY_GROUP.
 */
val DocumentGroupKeys: Set<String> get() = GROUP_LABELS.keys

/**
 * Explains why the group is needed, shown under the group name.
 */
@Composable
internal fun documentGroupPurpose(group: String): String {
    // Matching on the upper-cased key makes this lookup case-insensitive; any unrecognized group
    // gets the generic purpose text.
    val res = when (group.uppercase()) {
        "LEGAL_PRESENCE" -> R.string.didit_kyb_overview_purpose_legal_presence
        "COMPANY_DETAILS" -> R.string.didit_kyb_overview_purpose_company_details
        "OWNERSHIP_STRUCTURE" -> R.string.didit_kyb_overview_purpose_ownership_structure
        "REPRESENTATIVES_AUTHORIZATION" -> R.string.didit_kyb_overview_purpose_representatives_authorization
        else -> R.string.didit_kyb_overview_purpose_other
    }
    // The "other" group names the host app when one is configured.
    val appName = ThemeManager.appName?.takeIf { it.isNotBlank() }
    // This check uses the key as passed, without upper-casing. Only the exact key OTHER with a
    // non-blank app name selects the template that takes the app name as its argument.
    return if (group == "OTHER" && appName != null) {
        stringResource(R.string.didit_kyb_overview_purpose_other_app, appName)
    } else {
        stringResource(res)
    }
}

/** An age cap as a quantity in whole years, whole months or days. */
private fun documentAgeQuantity(context: Context, days: Int): String {
    // Picks the largest unit that divides the cap evenly, years before months: 730 gives 2 years,
    // 90 gives 3 months, 360 gives 12 months and 45 gives 45 days. Zero fails both unit checks and
    // reads as 0 days.
    val (plural, qty) = when {
        days > 0 && days % 365 == 0 -> R.plurals.didit_kyb_overview_years to days / 365
        days > 0 && days % 30 == 0 -> R.plurals.didit_kyb_overview_months to days / 30
        else -> R.plurals.didit_kyb_overview_days to days
    }
    // The first qty picks the plural form for the locale; the second fills the number into the
    // text.
    return context.resources.getQuantityString(plural, qty, qty)
}

/**
 * Null or negative means no cap and gives the any-date text. Zero and up are wrapped in the
 * issued-within sentence around documentAgeQuantity, so 365 is phrased as one year.
 */
internal fun documentValidityLabel(context: Context, days: Int?): String =
    if (days != null && days >= 0) {
        context.getString(
            R.string.didit_kyb_overview_issued_within,
            documentAgeQuantity(context, days),
        )
    } else {
        context.getString(R.string.didit_kyb_overview_any_date)
    }

/** Localized labels of the subtypes a group accepts. */
@Composable
internal fun acceptedSubtypeLabels(
    groupKey: String,
    subtypeConfig: Map<String, KybDocSubtypeConfigRaw>?,
    perCountry: String?,
    resolvedSubtypes: Map<String, List<KybAcceptedDocumentSubtype>>? = null,
): List<String> = acceptedDocumentSubtypes(groupKey, subtypeConfig, resolvedSubtypes).map { subtype ->
    var label = documentSubtypeLabel(subtype.subtype, perCountry)
    // The owner-list requirement is shown under the subtype it applies to.
    if (subtype.mustListOwners == true) {
        // stringResource may be called inside map because map is inline, so its lambda runs in
        // this composable's scope.
        label += " · " + stringResource(R.string.didit_kyb_documents_must_list_owners)
    }
    label
}

/** Accepted subtypes of a group, each with its OWN age cap (null = any date). */
fun acceptedDocumentSubtypes(
    groupKey: String,
    subtypeConfig: Map<String, KybDocSubtypeConfigRaw>?,
    resolvedSubtypes: Map<String, List<KybAcceptedDocumentSubtype>>?,
): List<KybAcceptedDocumentSubtype> {
    // Backend-resolved subtypes take precedence over the static table.
    if (resolvedSubtypes != null) {
        // Present resolved subtypes are used as is. A group absent from them gets an empty list
        // rather than falling back to the static table.
        return resolvedSubtypes[groupKey.uppercase()] ?: emptyList()
    }
    // Subtypes that get no default age cap.
    val subtypesWithoutDefaultAge = setOf(
        "ARTICLES_OF_ASSOCIATION",
        "MEMORANDUM_OF_ASSOCIATION",
        "TRUST_AGREEMENT",
        "TAX_REGISTRATION",
    )
    // A subtype is kept unless its config says enabled is false, so a missing config or a null
    // flag counts as enabled. With a config, its maxAgeDays is taken as is, even when null.
    // Without one, the cap is 730 days, or null for the four exempt codes. Example:
    // COMPANY_DETAILS with no config yields three subtypes, each capped at 730.
    return KYB_SUBTYPES_BY_GROUP[groupKey.uppercase()].orEmpty()
        .filter { code -> subtypeConfig?.get(code)?.enabled != false }
        .map { code ->
            val config = subtypeConfig?.get(code)
            KybAcceptedDocumentSubtype(
                subtype = code,
                maxAgeDays = if (config != null) config.maxAgeDays
                    else if (code in subtypesWithoutDefaultAge) null else 730,
            )
        }
}

/**
 * Same unit choice as documentAgeQuantity, but with plain format strings instead of plurals. Null
 * or negative gives the unlimited note, 730 passes 2 to the years string, 60 passes 2 to the
 * months string, and 10 stays 10 days.
 */
fun documentAgeDescription(context: Context, days: Int?): String = when {
    days == null || days < 0 -> context.getString(R.string.didit_poa_info_note_unlimited)
    days > 0 && days % 365 == 0 -> context.getString(R.string.didit_poa_info_note_years, days / 365)
    days > 0 && days % 30 == 0 -> context.getString(R.string.didit_poa_info_note, days / 30)
    else -> context.getString(R.string.didit_kyb_documents_age_days, days)
}

/**
 * Uses the subtype code as given, without upper-casing. A country-specific resource from
 * KybCountryDocumentNames wins, then SUBTYPE_LABELS, then the UNKNOWN string.
 */
@Composable
fun documentSubtypeLabel(subtype: String, perCountry: String?): String {
    // Country-specific name first, then the generic subtype label.
    val perCountryRes = KybCountryDocumentNames.subtypeRes(subtype, perCountry)
    val resId = perCountryRes ?: SUBTYPE_LABELS[subtype] ?: R.string.didit_kyb_subtype_unknown
    return stringResource(resId)
}

/**
 * Localized name of a document group; unknown groups get their key humanized.
 */
@Composable
fun getDocumentGroupLabel(group: String): String {
    // The table holds upper-case keys, so the key is upper-cased before the lookup; keys still
    // missing fall back to a humanized form.
    val resId = GROUP_LABELS[group.uppercase()]
    return if (resId != null) {
        stringResource(resId)
    } else {
        // Underscores become spaces and each word's first character is upper-cased, with the rest
        // left as is: bank_letter becomes Bank Letter.
        group.replace('_', ' ').split(' ').joinToString(" ") {
            it.replaceFirstChar { c -> c.uppercase() }
        }
    }
}

/**
 * Card for one KYB document group: icon tile and group name, then either the
 * added documents or the purpose and accepted-age lines, with an "Added" chip
 * or an "Add" button at the end.
 */
@Composable
fun DocumentGroupCard(
    groupLabel: String,
    groupKey: String,
    subtypeConfig: Map<String, KybDocSubtypeConfigRaw>?,
    isAdded: Boolean,
    modifier: Modifier = Modifier,
    country: String? = null,
    resolvedSubtypes: Map<String, List<KybAcceptedDocumentSubtype>>? = null,
    addedDocuments: List<KybAddedDocument>? = null,
    onAdd: (() -> Unit)? = null,
) {
    // OTHER skips both lists, so it gets no accepted-subtype clause and no age line. For other
    // groups, subtypes and accepted stay index-aligned because both come from
    // acceptedDocumentSubtypes with the same arguments, and labels map one-to-one.
    val subtypes = if (groupKey == "OTHER") emptyList()
        else acceptedDocumentSubtypes(groupKey, subtypeConfig, resolvedSubtypes)
    val accepted = if (groupKey == "OTHER") emptyList()
        else acceptedSubtypeLabels(groupKey, subtypeConfig, country, resolvedSubtypes)
    // With accepted labels, the purpose is wrapped in the one-of template. Each label is passed
    // through kybDocumentInSentence with the SDK locale, and the results are joined with commas.
    val purpose = documentGroupPurpose(groupKey).let {
        if (accepted.isEmpty()) it
        else stringResource(
            R.string.didit_kyb_overview_one_of,
            it,
            accepted.joinToString(", ") { label -> kybDocumentInSentence(label, DiditSdk.sdkLocale) },
        )
    }
    // Read here because documentValidityLabel and documentAgeQuantity are plain functions that
    // take a Context instead of reading composition locals.
    val context = LocalContext.current
    val c = FlowColors.current

    Row(
        modifier = modifier
            .fillMaxWidth()
            // Minimum height only.
            .heightIn(min = 72.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        VfTile(R.drawable.didit_ic_vf_file_text)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(text = groupLabel, style = FlowType.rowTitle, color = c.heading)
            if (isAdded) {
                val locale = DiditSdk.sdkLocale
                // Only documents whose group matches this card, ignoring case, are listed; a null
                // list shows nothing.
                addedDocuments.orEmpty()
                    .filter { it.documentGroup.equals(groupKey, ignoreCase = true) }
                    .forEach { doc ->
                        val documentName = doc.documentSubtype?.let { documentSubtypeLabel(it, country) }
                        // Unicode isolates keep the formatted date's direction
                        // independent of the surrounding template.
                        val issued = doc.issueDate?.ifBlank { null }?.let {
                            stringResource(R.string.didit_kyb_overview_issued_date, "\u2068${formatKybDocumentDate(it, locale, true)}\u2069")
                        }
                        // Each line joins the subtype label and the issued-date text with a middle
                        // dot. A blank issue date is dropped, and a document with neither gives an
                        // empty line.
                        Text(
                            text = listOfNotNull(documentName, issued).joinToString(" · "),
                            style = FlowType.rowText,
                            color = c.textSubtle,
                        )
                    }
            } else {
                Text(text = purpose, style = FlowType.rowText, color = c.textSubtle)
                // Distinct age caps; subtypes without a cap are named separately.
                val orderedAges = subtypes.mapNotNull { it.maxAgeDays?.takeIf { d -> d >= 0 } }.distinct()
                // Null or negative caps count as uncapped, the same test that excludes them from
                // orderedAges, so each subtype falls in exactly one of the two.
                val uncapped = subtypes.filter { (it.maxAgeDays ?: -1) < 0 }
                // Cases in order: no subtypes gives no line, and all subtypes uncapped gives the
                // any-date text. Two or more distinct caps list every subtype with its own cap.
                // One shared cap with nothing uncapped gives a single issued-within line. One cap
                // plus uncapped subtypes reaches the last branch.
                val ageText = when {
                    subtypes.isEmpty() -> ""
                    orderedAges.isEmpty() -> stringResource(R.string.didit_kyb_overview_any_date)
                    orderedAges.size > 1 -> subtypes.joinToString("; ") {
                        // accepted is index-aligned with subtypes, so indexOf finds the matching
                        // label; uncapped entries here show the any-date text. Example: caps of
                        // 365 and 730 are two distinct ages, so every subtype is named.
                        val name = accepted[subtypes.indexOf(it)]
                        "$name: ${documentValidityLabel(context, it.maxAgeDays)}"
                    }
                    // Example: three subtypes all capped at 730 give orderedAges of [730] and one
                    // line phrased in years.
                    uncapped.isEmpty() -> documentValidityLabel(context, orderedAges.first())
                    else -> {
                        // Full ownership group where only the articles and the
                        // memorandum have no cap, and no country-specific names
                        // apply: a dedicated sentence instead of the mixed one.
                        val articlesExempt = groupKey == "OWNERSHIP_STRUCTURE" &&
                            subtypes.map { it.subtype }.toSet() == KYB_SUBTYPES_BY_GROUP.getValue(groupKey).toSet() &&
                            uncapped.map { it.subtype }.toSet() == setOf("ARTICLES_OF_ASSOCIATION", "MEMORANDUM_OF_ASSOCIATION") &&
                            subtypes.none { KybCountryDocumentNames.subtypeRes(it.subtype, country) != null }
                        // Example: the static ownership table with no config caps the shareholder
                        // registry at 730 and leaves the articles and memorandum uncapped. That
                        // matches every test, so this dedicated sentence is used unless a
                        // country-specific name applies.
                        if (articlesExempt) {
                            stringResource(
                                R.string.didit_kyb_overview_ownership_age,
                                documentAgeQuantity(context, orderedAges.first()),
                            )
                        } else {
                            // Otherwise the single cap is stated and the uncapped subtypes are
                            // named, in the same in-sentence form as the purpose line.
                            val names = uncapped.map { documentSubtypeLabel(it.subtype, country) }.joinToString(", ") { kybDocumentInSentence(it, DiditSdk.sdkLocale) }
                            stringResource(
                                R.string.didit_kyb_overview_mixed_age,
                                documentAgeQuantity(context, orderedAges.first()),
                                names,
                            )
                        }
                    }
                }
                // ageText is empty only when there are no subtypes, as for OTHER, so no blank line
                // is laid out.
                if (ageText.isNotEmpty()) {
                    Text(
                        text = ageText,
                        style = FlowType.rowText.copy(fontSize = 12.sp),
                        color = c.textSubtle,
                    )
                }
            }
        }
        // The trailing element follows isAdded: a chip once documents are added, otherwise the Add
        // button.
        if (isAdded) {
            // Passive marker with a check glyph, not a control.
            Row(
                modifier = Modifier
                    .heightIn(min = 26.dp)
                    .background(c.surface, CircleShape)
                    .border(1.dp, c.lineStrong, CircleShape)
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Decorative icon with no content description; the Added text carries the meaning.
                Icon(
                    painter = painterResource(R.drawable.didit_ic_vf_check),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = c.text,
                )
                Text(
                    text = stringResource(R.string.didit_kyb_overview_added),
                    style = FlowType.chip,
                    color = c.text,
                )
            }
        } else {
            val add = stringResource(R.string.didit_kyb_overview_add)
            // Disabled rather than hidden when no onAdd is given. The 44 dp minimums keep the
            // touch target usable with zero content padding. The semantic description joins the
            // action with the group name, so each card's button is announced distinctly.
            TextButton(
                onClick = { onAdd?.invoke() },
                enabled = onAdd != null,
                modifier = Modifier
                    .widthIn(min = 44.dp)
                    .heightIn(min = 44.dp)
                    .semantics { contentDescription = "$add: $groupLabel" },
                contentPadding = PaddingValues(0.dp),
            ) {
                Text(text = add, style = FlowType.rowTitle.copy(fontSize = 14.sp), color = c.accent)
            }
        }
    }
}
