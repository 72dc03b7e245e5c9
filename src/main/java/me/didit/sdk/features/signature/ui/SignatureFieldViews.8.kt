package me.didit.sdk.features.signature.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.layout
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.features.signature.SignatureFieldProblem
import me.didit.sdk.features.signature.SignatureFieldType
import me.didit.sdk.features.signature.SignatureFormField
import me.didit.sdk.features.signature.formatFieldDate
import me.didit.sdk.ui.theme.ThemeManager

/** Localized, actionable text for a field's current problem. */
@Composable
fun problemText(field: SignatureFormField, problem: SignatureFieldProblem): String = when (problem) {
    SignatureFieldProblem.REQUIRED -> stringResource(R.string.didit_signature_fields_error_required)
    // The count picks the plural form and is also the number shown, so a minimum of 1 gets the
    // singular wording.
    SignatureFieldProblem.TOO_SHORT -> pluralStringResource(
        R.plurals.didit_signature_fields_error_too_short,
        field.rules.minLength,
        field.rules.minLength,
    )
    SignatureFieldProblem.TOO_LONG -> pluralStringResource(
        R.plurals.didit_signature_fields_error_too_long,
        field.rules.maxLength,
        field.rules.maxLength,
    )
    SignatureFieldProblem.PATTERN -> stringResource(R.string.didit_signature_fields_error_pattern)
    SignatureFieldProblem.DATE_RANGE -> stringResource(R.string.didit_signature_fields_error_date_range)
    SignatureFieldProblem.TYPED_TEXT -> stringResource(R.string.didit_signature_fields_error_typed_text)
    SignatureFieldProblem.IMAGE -> stringResource(R.string.didit_signature_fields_error_image)
    SignatureFieldProblem.REFUSED -> stringResource(R.string.didit_signature_fields_error_refused)
    SignatureFieldProblem.CONNECTION -> stringResource(R.string.didit_signature_fields_connection)
}

/**
 * Classify where a locked field's value comes from, in precedence order: signing
 * date fields always read as "set to the signing date" whatever their source; then
 * ID-backed fields come from the ID; then contact/company fields.
 * Anything else is the signing session's own identity.
 */
private fun valueSource(field: SignatureFormField): ValueSource = when {
    // Checked before the source, so a signing date field whose source is "identity" still gets the
    // date hint.
    field.type == SignatureFieldType.DATE_SIGNED -> ValueSource.DATE
    // Source names match exactly and are case-sensitive; any other value, such as "Identity",
    // falls through to the session.
    field.source == "identity" -> ValueSource.ID
    field.source == "contact" -> ValueSource.CONTACT
    field.source == "company" -> ValueSource.COMPANY
    else -> ValueSource.SESSION
}

/**
 * The hint shown under a locked prefilled field, naming where its value comes
 * from — the signing session, a contact, a company or an ID — and the app name
 * when one is set. Without an app name the generic sentence is used.
 */
@Composable
private fun lockedHelp(field: SignatureFormField): String {
    // A blank app name counts as absent, so the generic sentence is used rather than one with an
    // empty name.
    val appName = ThemeManager.appName?.takeIf { it.isNotBlank() }
    val (withAppName, generic) = when (valueSource(field)) {
        // Returns straight away; the date hint never includes the app name.
        ValueSource.DATE -> return stringResource(R.string.didit_signature_fields_date_help)
        ValueSource.ID ->
            R.string.didit_signature_fields_from_id_help to R.string.didit_signature_fields_from_id_help_generic
        ValueSource.CONTACT ->
            R.string.didit_signature_fields_contact_help to R.string.didit_signature_fields_contact_help_generic
        ValueSource.COMPANY ->
            R.string.didit_signature_fields_company_help to R.string.didit_signature_fields_company_help_generic
        ValueSource.SESSION ->
            R.string.didit_signature_fields_prefilled_help to R.string.didit_signature_fields_prefilled_help_generic
    }
    // The app name is passed as the format argument of the named string.
    return appName?.let { stringResource(withAppName, it) } ?: stringResource(generic)
}

/** "Signature on page N" / "Initials on page N" / the field's label. */
@Composable
fun fieldTitle(field: SignatureFormField): String = when (field.type) {
    // Pages are zero-based here; page 0 is shown as "page 1".
    SignatureFieldType.SIGNATURE -> stringResource(R.string.didit_signature_fields_signature_on_page, field.page + 1)
    SignatureFieldType.INITIALS -> stringResource(R.string.didit_signature_fields_initials_on_page, field.page + 1)
    else -> field.label.ifBlank {
        when (field.type) {
            SignatureFieldType.DATE_SIGNED -> stringResource(R.string.didit_signature_fields_date_signed)
            SignatureFieldType.DATE -> stringResource(R.string.didit_signature_field_date)
            SignatureFieldType.FULL_NAME -> stringResource(R.string.didit_signature_adopt_full_name)
            SignatureFieldType.EMAIL -> stringResource(R.string.didit_signature_field_email)
            SignatureFieldType.CHECKBOX -> stringResource(R.string.didit_signature_field_checkbox)
            SignatureFieldType.DATA -> stringResource(R.string.didit_signature_field_data)
            else -> stringResource(R.string.didit_signature_field_text)
        }
    }
}

/** "yyyy-MM-dd" formatted to the field's [formatFieldDate] date_format. */
fun signingDate(field: SignatureFormField, now: Long): String =
    formatFieldDate(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now)), field.dateFormat)

/** A stable Compose test tag for a field id. */
fun fieldTag(id: String): String = "signature-field-$id"

/**
 * Pull the content up by 4dp and shrink its reported height to match. The
 * negative top inset is realized through the measure+layout, since Compose
 * padding can't go negative.
 */
private fun Modifier.pullUp(): Modifier = layout { measurable, constraints ->
    val placeable = measurable.measure(constraints)
    // Rounded to whole pixels for the current density, so 4dp is 11px at density 2.75.
    val pull = 4.dp.roundToPx()
    // Height shrinks by the same pull, floored at 0, so a child shorter than 4dp never reports a
    // negative height. For example, at density 2.0 a 48px child reports 40px and is drawn from y =
    // -8.
    layout(placeable.width, (placeable.height - pull).coerceAtLeast(0)) {
        placeable.place(0, -pull)
    }
}

/** Stores the edited value of the panel's text input. */
private fun panelInputSetValue(text: MutableState<TextFieldValue>, value: TextFieldValue) {
    text.value = value
}
