/*
 * Renders a lookup form with one input per request field, picking a choice picker, a date field or
 * a text field for each one, and submits only when the form passes validation. The caller owns the
 * values. Edits go out through onValueChange and come back in values, and this screen keeps only
 * the errors and whether a submit was tried. No errors show before the first submit, and after it
 * every edit revalidates the whole form. A lock note closes the form and links the privacy policy
 * when one is configured.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import me.didit.sdk.R
import me.didit.sdk.core.utils.openInBrowser
import me.didit.sdk.features.idmethods.FieldValidationError
import me.didit.sdk.features.idmethods.IdLookupFieldCopy
import me.didit.sdk.features.idmethods.IdLookupValidators
import me.didit.sdk.models.session.LookupRequestField
import me.didit.sdk.ui.components.ChoiceField
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.IsoDateField
import me.didit.sdk.ui.components.LabeledField
import me.didit.sdk.ui.components.ProblemAction
import me.didit.sdk.ui.components.ProblemActionStyle
import me.didit.sdk.ui.components.StepHead
import me.didit.sdk.ui.components.StepNote
import me.didit.sdk.ui.components.StepScreen
import me.didit.sdk.ui.flow.getFlowAppName
import me.didit.sdk.ui.screens.PrivacyNote
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The lookup form (one input per field; fields are revalidated on change once a submit was attempted).
 */
@Composable
internal fun IdLookupFormScreen(
    fields: List<LookupRequestField>,
    values: Map<String, String>,
    consent: String?,
    isSubmitting: Boolean,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onValueChange: (fieldKey: String, value: String) -> Unit,
    onSubmit: () -> Unit,
    onUseAnotherMethod: (() -> Unit)?,
    needsSelfie: Boolean = false,
    countryCode: String? = null,
    row: IdMethodCountryRow? = null,
) {
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current

    // Errors are keyed by field key, and an empty map means nothing is shown.
    var errors by remember { mutableStateOf<Map<String, FieldValidationError>>(emptyMap()) }
    var submitted by remember { mutableStateOf(false) }

    // Takes the merged values instead of reading values, because the parent has not recomposed
    // with the edit yet, so values would still hold the old text for the changed field.
    fun revalidate(newValues: Map<String, String>) {
        if (submitted) errors = IdLookupValidators.validateLookupForm(fields, newValues)
    }

    // values, fields and isSubmitting are remember keys so the lambda never validates stale input.
    // The isSubmitting guard matters because the keyboard Done path calls this directly, bypassing
    // the disabled button. submitted is set first, so later edits start revalidating even when
    // this submit fails.
    val handleSubmit: () -> Unit = remember(isSubmitting, fields, values, onSubmit) {
        {
            if (!isSubmitting) {
                val validation = IdLookupValidators.validateLookupForm(fields, values)
                submitted = true
                errors = validation
                if (validation.isEmpty()) onSubmit()
            }
        }
    }

    // The header is 1-based, so currentFeatureIndex 0 with totalFeatures 3 shows step 1 of 3.
    StepScreen(
        header = { FeatureStepsHeader(currentFeatureIndex + 1, totalFeatures, onUseAnotherMethod, onClose) },
        listOfNotNull(
            ProblemAction(
                text = stringResource(R.string.didit_common_continue),
                style = ProblemActionStyle.PRIMARY,
                loading = isSubmitting,
                enabled = !isSubmitting,
                onClick = handleSubmit,
            ),
            onUseAnotherMethod?.let {
                // When onUseAnotherMethod is null this is null, and listOfNotNull leaves only the
                // continue button.
                ProblemAction(stringResource(R.string.didit_id_methods_use_another_method), ProblemActionStyle.GHOST, enabled = !isSubmitting, onClick = it)
            },
        ),
    ) {
        StepHead(
            title = stringResource(R.string.didit_idm_lookup_title),
            subtitle = stringResource(if (needsSelfie) R.string.didit_idm_lookup_body_selfie else R.string.didit_idm_lookup_body),
        )
        MethodCountryRow(row)

        // A missing value shows as an empty string. Text fields with a digitsOnly format get a
        // number keyboard, and the last field's Done submits while earlier fields move focus down.
        fields.forEachIndexed { index, field ->
            val value = values[field.key].orEmpty()
            val label = IdLookupFieldCopy.label(context, field, countryCode)
            // A field-specific hint wins, and the generic format hint is the fallback.
            val hint = IdLookupFieldCopy.hint(context, field, countryCode) ?: IdLookupFieldCopy.formatHint(context, field)
            val error = errors[field.key]?.let { IdLookupFieldCopy.errorMessage(context, it) }
            // Reports the edit, then validates the values with this entry replaced. For example,
            // values {a="1"} with b edited to "x" validates {a="1", b="x"}. The trailing Unit
            // makes the lambda a (String) -> Unit.
            val onChange = { updated: String -> onValueChange(field.key, updated); revalidate(values + (field.key to updated)); Unit }

            when {
                // Each option pairs its wire value with a localized label.
                IdLookupFieldCopy.isChoiceField(field) -> ChoiceField(
                    label = label,
                    value = value,
                    options = field.options.map { wireValue -> wireValue to IdLookupFieldCopy.optionLabel(context, field, wireValue) },
                    onValueChange = onChange,
                    error = error,
                    hint = hint,
                )

                // Dates are passed and received as ISO strings.
                IdLookupFieldCopy.isDateField(field) -> IsoDateField(
                    label = label,
                    iso = value,
                    onValueChange = onChange,
                    error = error,
                    hint = hint,
                )

                else -> LabeledField(
                    label = label,
                    value = value,
                    onValueChange = onChange,
                    error = error,
                    hint = hint,
                    placeholder = IdLookupFieldCopy.example(field, countryCode),
                    keyboardType = if (field.format?.digitsOnly == true) KeyboardType.Number else KeyboardType.Text,
                    imeAction = if (index == fields.lastIndex) ImeAction.Done else ImeAction.Next,
                    onDone = {
                        if (index == fields.lastIndex) handleSubmit() else focusManager.moveFocus(FocusDirection.Down)
                    },
                )
            }
        }

        // The consent clause is appended only when a consent text is given.
        val note = buildString {
            append(stringResource(R.string.didit_idm_lookup_sent_encrypted))
            // The consent text is formatted into its own resource string and joined to the
            // encryption note with a space.
            if (consent != null) append(" ").append(stringResource(R.string.didit_id_methods_lookup_consent, consent))
        }
        // A blank URL counts as absent, so the plain note below is shown instead of a link.
        val privacyPolicyUrl = ThemeManager.privacyPolicyUrl?.takeIf { it.isNotBlank() }
        if (privacyPolicyUrl != null) {
            PrivacyNote(
                appName = getFlowAppName(),
                onOpen = remember(context, privacyPolicyUrl) { { openInBrowser(context, privacyPolicyUrl, "IdLookup") } },
                linkFocus = remember { FocusRequester() },
                note = note,
                icon = R.drawable.didit_ic_vf_lock,
            )
        } else {
            // Same note and lock icon as above, just without a policy link.
            StepNote(text = note, iconRes = R.drawable.didit_ic_vf_lock)
        }
    }
}
