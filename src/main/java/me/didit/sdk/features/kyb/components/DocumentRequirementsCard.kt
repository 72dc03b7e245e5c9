/*
 * Renders a Compose card listing which fields a KYB document must show and which it should match,
 * built from optional requirement data. DocumentRequirementsCard gets two row lists from
 * requirementRows. It keeps only fields that have a label in REQUIREMENT_FIELD_LABELS and passes
 * each list to RequirementSection. That section draws an icon heading, then one label/value row
 * per field. The label map is the shared gate: the filter drops any field missing from it, so the
 * later label lookup by field always finds an entry.
 */
package me.didit.sdk.features.kyb.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybRequirementRow
import me.didit.sdk.features.kyb.formatKybDocumentDate
import me.didit.sdk.features.kyb.requirementRows
import me.didit.sdk.models.kyb.KybDocumentRequirements
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

/**
 * Requirements card: the fields the document must show and the ones it should match.
 * Each field row pairs a muted label with its accepted values.
 */
@Composable
fun DocumentRequirementsCard(
    requirements: KybDocumentRequirements?,
    modifier: Modifier = Modifier,
) {
    // A null requirements object ends composition here, so the caller gets no card at all.
    val rows = requirements?.requirementRows() ?: return
    // Filtering by the label map's keys drops unknown fields without notice. It is what lets
    // getValue inside RequirementSection find every field it is given.
    val mustShow = rows.mustShow.filter { it.field in REQUIREMENT_FIELD_LABELS.keys }
    val shouldMatch = rows.shouldMatch.filter { it.field in REQUIREMENT_FIELD_LABELS.keys }
    // With both lists empty the card is skipped entirely, rather than drawing a bordered box
    // holding only the originals-only note.
    if (mustShow.isEmpty() && shouldMatch.isEmpty()) return

    // Padding before background keeps the 24dp bottom gap outside the rounded surface. The padding
    // after border insets the content inside it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 24.dp)
            .background(FlowColors.current.surface, RoundedCornerShape(16.dp))
            .border(1.dp, FlowColors.current.line, RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
        // This call is made even when mustShow is empty, because RequirementSection itself draws
        // nothing for an empty list.
        RequirementSection(
            title = stringResource(R.string.didit_kyb_documents_requirements_must_show),
            icon = R.drawable.didit_ic_vf_file_check,
            rows = mustShow,
        )
        if (shouldMatch.isNotEmpty()) {
            // The 8dp gap is added only when a must-show section sits above. Otherwise the
            // should-match heading starts at the card's top padding.
            Column(modifier = Modifier.padding(top = if (mustShow.isEmpty()) 0.dp else 8.dp)) {
                RequirementSection(
                    title = stringResource(R.string.didit_kyb_documents_requirements_should_match),
                    icon = R.drawable.didit_ic_vf_info,
                    rows = shouldMatch,
                )
            }
        }
        // This note appears whenever the card itself is drawn, whichever sections are present.
        Text(
            modifier = Modifier.padding(top = 4.dp),
            text = stringResource(R.string.didit_kyb_documents_requirements_originals_only),
            color = FlowColors.current.textSubtle,
            style = FlowType.small,
        )
    }
}

/** Section heading + label/values rows. Nothing when the whole section is empty. */
@Composable
private fun RequirementSection(
    title: String,
    @DrawableRes icon: Int,
    rows: List<KybRequirementRow>,
) {
    // An empty list produces no heading either, so a section never shows a title without rows.
    if (rows.isEmpty()) return
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = FlowColors.current.textSubtle,
        )
        val locale = DiditSdk.sdkLocale
        // For these language codes the label style's letter spacing is reset to zero. Hebrew
        // appears as both "he" and "iw" because Java locales may report either code.
        val complexScript = locale.language in listOf("ar", "fa", "he", "iw", "hi", "bn")
        // Uppercasing with the SDK locale applies that language's case rules rather than the
        // device default.
        Text(
            text = title.uppercase(locale),
            color = FlowColors.current.textSubtle,
            style = if (complexScript) FlowType.label.copy(letterSpacing = 0.sp) else FlowType.label,
        )
    }
    for (row in rows) {
        val values = row.values.map { value ->
            val formatted = if (row.field == "incorporation_date") {
                // Only incorporation_date values are reformatted for the locale; every other
                // field's values are shown as received.
                formatKybDocumentDate(value, DiditSdk.sdkLocale)
            } else {
                value
            }
            // \u2068 ... \u2069 = Unicode first-strong isolate marks: each value resolves
            // its own direction so a mixed list reads correctly.
            "\u2068$formatted\u2069"
        }
        // With two or more values, values[0] and values[1] fill the "either" template; for
        // example, three values show only the first two. A single value is shown as is.
        val joined = if (values.size > 1) {
            stringResource(R.string.didit_kyb_documents_requirements_either, values[0], values[1])
        } else {
            values.first()
        }
        // Label column capped at half its parent row, measured at run time.
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Half the measured width: a 320dp row caps the label at 160dp, and longer labels
            // wrap.
            val labelMax = maxWidth / 2
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The filter on the card's lists guarantees this key is present.
                val labelRes = REQUIREMENT_FIELD_LABELS.getValue(row.field)
                Text(
                    modifier = Modifier.widthIn(max = labelMax),
                    text = stringResource(labelRes),
                    color = FlowColors.current.textSubtle,
                    style = FlowType.rowText,
                )
                // weight(1f) gives the values whatever width is left after the label and the 10dp
                // gap, aligned to the end edge.
                Text(
                    modifier = Modifier.weight(1f),
                    text = joined,
                    color = FlowColors.current.heading,
                    textAlign = TextAlign.End,
                    style = FlowType.rowText,
                )
            }
        }
    }
}

/** Localized labels for the requirement fields. */
val REQUIREMENT_FIELD_LABELS: Map<String, Int> = mapOf(
    "company_name" to R.string.didit_kyb_documents_requirements_field_company_name,
    "company_type" to R.string.didit_kyb_documents_requirements_field_company_type,
    "incorporation_date" to R.string.didit_kyb_documents_requirements_field_incorporation_date,
    "location_of_registration" to R.string.didit_kyb_documents_requirements_field_location_of_registration,
    "registered_address" to R.string.didit_kyb_documents_requirements_field_registered_address,
    "registration_number" to R.string.didit_kyb_documents_requirements_field_registration_number,
    "tax_number" to R.string.didit_kyb_documents_requirements_field_tax_number,
    "registration_or_tax" to R.string.didit_kyb_documents_requirements_field_registration_or_tax,
)
