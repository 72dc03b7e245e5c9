/*
 * Shows a document's extracted fields as an editable review form and returns a payload when the
 * user confirms. DataReviewScreen seeds local state from DataReviewForm.initialValues and renders
 * one ReviewField per key from shownFields. Each edit is written back into that map, and the
 * confirm action passes both the edited map and the initial values to DataReviewForm.payload.
 * ReviewField picks a date, choice, country-picker or free-text control by key and takes its label
 * from DocumentDataReviewCopy.
 */
package me.didit.sdk.features.document.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.document.components.LocalDocumentFlow
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentDataReviewExtracted
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.components.ChoiceField
import me.didit.sdk.ui.components.IsoDateField
import me.didit.sdk.ui.components.LabeledField
import me.didit.sdk.ui.components.ProblemAction
import me.didit.sdk.ui.components.ProblemActionStyle
import me.didit.sdk.ui.components.ProblemTone
import me.didit.sdk.ui.components.StepHead
import me.didit.sdk.ui.components.StepNote
import me.didit.sdk.ui.components.StepScreen

@Composable
fun DataReviewScreen(
    extracted: DocumentDataReviewExtracted,
    error: String?,
    fieldErrors: Map<String, String>,
    enabled: Boolean,
    onConfirm: (Map<String, Any?>) -> Unit,
) {
    // The initial map is recomputed only when extracted changes and stays the fixed baseline for
    // isChanged, the not-read hint and payload, so it must never be edited in place.
    val initial = remember(extracted) { DataReviewForm.initialValues(extracted) }
    // Keying rememberSaveable on extracted keeps edits across configuration changes, but resets
    // them to the new initial values when a new extraction arrives.
    val values = rememberSaveable(extracted) { mutableStateOf(initial) }
    val flow = LocalDocumentFlow.current
    val source = reviewSource(flow.documentType)
    StepScreen(
        {},
        actions = listOf(ProblemAction(
            text = stringResource(R.string.didit_data_review_confirm),
            style = ProblemActionStyle.PRIMARY,
            enabled = enabled,
            onClick = { onConfirm(DataReviewForm.payload(values.value, initial)) },
        )),
    ) {
        StepHead(title = stringResource(R.string.didit_doc_review_title), subtitle = stringResource(source))
        // The top-level error note appears only when error is non-null; live is set on it, unlike
        // the info note below.
        error?.let { StepNote(text = it, iconRes = R.drawable.didit_ic_vf_alert, tone = ProblemTone.DANGER, live = true) }
        StepNote(text = stringResource(R.string.didit_doc_review_note), iconRes = R.drawable.didit_ic_vf_info, tone = null)

        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The order of shownFields decides the on-screen field order.
            DataReviewForm.shownFields(initial).forEach { key ->
                val value = values.value[key].orEmpty()
                val changed = DataReviewForm.isChanged(key, values.value, initial)
                // Each edit replaces the whole map with a copy holding key to newValue, which
                // gives the state a new value and causes recomposition; changed is then recomputed
                // against initial.
                ReviewField(
                    fieldKey = key,
                    value = value,
                    changed = changed,
                    // Without a server error, only a core field that was never read and is still empty gets a hint.
                    error = fieldErrors[key] ?: if (key in DataReviewForm.CORE_FIELDS && initial[key].isNullOrEmpty() && values.value[key].isNullOrEmpty()) stringResource(R.string.didit_doc_review_not_read) else null,
                ) { newValue -> values.value = values.value + (key to newValue) }
            }
        }
    }
}

/**
 * Null or any type not listed falls back to the generic document subtitle.
 */
private fun reviewSource(type: DocumentType?): Int = when (type) {
    DocumentType.PASSPORT -> R.string.didit_doc_review_from_passport
    DocumentType.DRIVERS_LICENSE -> R.string.didit_doc_review_from_license
    DocumentType.RESIDENCE_PERMIT -> R.string.didit_doc_review_from_permit
    DocumentType.ID_CARD -> R.string.didit_doc_review_from_id_card
    else -> R.string.didit_doc_review_from_id
}

@Composable
private fun ReviewField(
    fieldKey: String,
    value: String,
    changed: Boolean,
    error: String?,
    onValueChange: (String) -> Unit,
) {
    val focus = LocalFocusManager.current
    // The prefix is stripped only for label lookup, so "extra_fields.place_of_birth" is labelled
    // as "place_of_birth", while control choice below still tests the full fieldKey.
    val resolvedKey = fieldKey.removePrefix("extra_fields.")
    val context = LocalContext.current
    // The formatter resolves a resource with its format arguments; when the copy lookup returns
    // null, the label falls back to a humanized form of the key.
    val label = DocumentDataReviewCopy.label(resolvedKey) { res, args -> context.resources.getString(res, *args) }
        ?: DocumentDataReviewCopy.humanize(resolvedKey)
    val change = if (changed) stringResource(R.string.didit_doc_review_changed) else null
    // Branches are tried in order, so a key in DATE_FIELDS always gets a date field, and any
    // unmatched key gets a text field whose IME Next action moves focus down.
    when {
        fieldKey in DataReviewForm.DATE_FIELDS -> IsoDateField(label, value, onValueChange, error, change)
        fieldKey == "gender" || fieldKey == "marital_status" -> {
            val options = if (fieldKey == "gender") DataReviewForm.GENDER_OPTIONS else DataReviewForm.MARITAL_OPTIONS
            // Each option is paired with its localized text, and the raw option value is used when
            // no resource exists.
            ChoiceField(label, value, options.map { it to (DocumentDataReviewCopy.valueRes(fieldKey, it)?.let { resource -> stringResource(resource) } ?: it) }, onValueChange, error, change)
        }
        fieldKey == "nationality" -> {
            var open by remember { mutableStateOf(false) }
            // The field is read-only because onValueChange is a no-op and clicking opens the
            // picker. The stored value is shown as a country name only when isCountryCode accepts
            // it.
            LabeledField(
                label = label,
                value = value.takeIf { DocumentDataReviewCopy.isCountryCode(fieldKey, it) }?.let(CountryUtils::getCountryName) ?: value,
                onValueChange = {},
                error = error,
                supportingText = change,
                onClick = { open = true },
                trailingIconRes = R.drawable.didit_ic_vf_chevron_down,
            )
            if (open) {
                val countries = remember { Country.all() }
                CountrySelectionModal(
                    countries = countries,
                    selectedCountry = Country.from(value),
                    onCountrySelected = { country -> open = false; onValueChange(country.code) },
                    onDismiss = { open = false },
                )
            }
        }
        else -> LabeledField(label, value, onValueChange, error = error, supportingText = change, imeAction = ImeAction.Next, onDone = { focus.moveFocus(FocusDirection.Down) })
    }
}
