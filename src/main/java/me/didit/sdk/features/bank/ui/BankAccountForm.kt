/*
 * Compose screens for entering bank account details and then confirming them. AccountFormScreen
 * keeps the typed values, the set of touched fields and a dismissed submit error in local state.
 * It checks every field with BankAccountFields.problem on each recomposition and passes the
 * non-empty values to actions.reviewAccount. AccountConfirmScreen then shows the masked account
 * from state and calls submitAccount or editAccount. problemText turns a problem into a message
 * from the field's own charset, prefix and length rules, IbanGroups spaces out IBAN input, and
 * FieldMessage draws the help or error line under each input.
 */
package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.bank.BankAccountField
import me.didit.sdk.features.bank.BankAccountFields
import me.didit.sdk.features.bank.BankAccountProblem
import me.didit.sdk.features.bank.BankAccountSubmitError
import me.didit.sdk.features.bank.BankModel
import me.didit.sdk.features.bank.BankScopes
import me.didit.sdk.features.bank.BankState
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun ColumnScope.AccountFormScreen(state: BankState, actions: BankActions) {
    val fields = state.accountFields
    // Keyed on fields, so a new field list resets the values to state.accountValues; otherwise
    // local edits survive recomposition and state.accountValues is read only at that reset.
    var values by remember(fields) { mutableStateOf(state.accountValues) }
    // Holds the keys of fields whose live errors may show; it is cleared whenever the field list
    // changes.
    var touched by remember(fields) { mutableStateOf(setOf<String>()) }
    // The error the user dismissed by typing, hidden until the service returns a new one.
    var dismissed by remember { mutableStateOf<BankAccountSubmitError?>(null) }

    // One requester per field key, rebuilt with the fields, so submit can move focus to the first
    // wrong field.
    val focusRequesters = remember(fields) { fields.associate { it.key to FocusRequester() } }

    // Recomputed on every recomposition from the current values; a null entry means the field
    // passes.
    val problems = fields.associate { it.key to BankAccountFields.problem(it, values[it.key].orEmpty()) }
    // After the user types, dismissed equals the current error and it is hidden; an error that is
    // not equal to the dismissed one is shown again.
    val shownError = state.accountError.takeIf { it != dismissed }
    val invalid = shownError as? BankAccountSubmitError.Invalid
    // An Invalid error that names no field is pinned on the first field; the key is null when
    // there is no Invalid error or no fields.
    val compromiseKey = invalid?.let { it.field ?: fields.firstOrNull()?.key }
    // Only checks that required fields are non-empty, not their format, so the button can be
    // enabled while format problems remain; pressing it reveals them.
    val canSubmit = fields.isNotEmpty() &&
        fields.all { !it.required || values[it.key].orEmpty().isNotEmpty() }
    val loading = state.isStarting || state.isSubmitting || state.isCancelling

    val submit = {
        if (canSubmit && !loading) {
            // Fields are checked in display order. Marking every field touched shows all live
            // errors at once, and focus goes to the first one.
            val firstWrong = fields.firstOrNull { problems[it.key] != null }
            if (firstWrong != null) {
                touched = fields.map { it.key }.toSet()
                focusRequesters[firstWrong.key]?.requestFocus()
            } else {
                // Empty entries are dropped, so blank optional fields are not sent.
                actions.reviewAccount(values.filterValues { it.isNotEmpty() })
            }
        }
    }

    BankColumnScreen(
        title = stringResource(R.string.didit_bank_account_title),
        subtitle = stringResource(R.string.didit_bank_account_description),
        note = BankNote(
            stringResource(R.string.didit_bank_account_form_note),
            R.drawable.didit_ic_bank_lock
        ),
        buttons = listOf(
            BankButton(
                stringResource(R.string.didit_bank_account_submit),
                primary = true,
                enabled = canSubmit && !loading,
                onClick = submit
            )
        )
    ) {
        // The reference name is shown as a disabled, locked input that ignores edits.
        state.config?.referenceName?.let { reference ->
            BankInput(
                label = stringResource(R.string.didit_bank_close_holder_label),
                value = reference,
                onChange = {},
                enabled = false,
                trailingContent = { BankIcon(R.drawable.didit_ic_bank_lock) }
            )
        }

        // The spinner shows only while starting and before any fields have arrived.
        if (fields.isEmpty() && state.isStarting) {
            BankListSpinner()
        }

        fields.forEachIndexed { index, field ->
            key(field.key) {
                val value = values[field.key].orEmpty()
                val isCompromised = field.key == compromiseKey
                val fieldError = when {
                    // A refusal overrides the live check, pointing straight at the cause.
                    isCompromised -> problemText(
                        field,
                        invalid?.reason,
                        value,
                        state.lookupCountry
                    )
                    // Touched fields show live errors except REQUIRED, so an emptied required
                    // field keeps its help text while the disabled button already signals it.
                    field.key in touched ->
                        problems[field.key]
                            ?.takeIf { it != BankAccountProblem.REQUIRED }
                            ?.let { problemText(field, it, value, state.lookupCountry) }
                    else -> null
                }

                // onFocusChanged also reports the initial unfocused state. This flag makes only a
                // real blur after focus mark the field touched.
                var hasBeenFocused by remember { mutableStateOf(false) }

                BankInput(
                    label = stringResource(BankAccountFields.label(field)),
                    value = value,
                    onChange = {
                        values = values + (field.key to BankAccountFields.clean(field, it))
                        dismissed = state.accountError
                    },
                    errorMessage = fieldError,
                    placeholder = BankAccountFields.placeholder(field),
                    keyboardOptions = KeyboardOptions(
                        capitalization = if (BankAccountFields.isUppercase(field)) {
                            KeyboardCapitalization.Characters
                        } else {
                            KeyboardCapitalization.None
                        },
                        autoCorrectEnabled = false,
                        keyboardType = if (BankAccountFields.isNumeric(field)) {
                            KeyboardType.Number
                        } else {
                            KeyboardType.Ascii
                        },
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { submit() }),
                    visualTransformation = if (field.identifierType == "iban") IbanGroups else VisualTransformation.None,
                    modifier = Modifier
                        .focusRequester(focusRequesters.getValue(field.key))
                        .onFocusChanged { focus ->
                            if (focus.isFocused) {
                                hasBeenFocused = true
                            } else if (hasBeenFocused && field.key !in touched) {
                                // The first time focus leaves a field it had gained, the field
                                // becomes touched and its live errors start to show.
                                touched = touched + field.key
                            }
                        },
                    topPadding = if (index == 0 && state.config?.referenceName == null) 25.dp else 16.dp
                )

                // An error message takes the place of the field's help text.
                if (fieldError != null) {
                    FieldMessage(text = fieldError, isError = true)
                } else {
                    FieldMessage(text = stringResource(BankAccountFields.help(field)))
                }
            }
        }

        // Offers a link back to the picker when sign-in is available, otherwise a timing note.
        if (state.offersSignIn) {
            BankLink(
                text = stringResource(R.string.didit_bank_account_sign_in_instead),
                enabled = !loading,
                onClick = actions::goToPicker
            )
        } else {
            BankTextNote(
                text = stringResource(R.string.didit_bank_account_seconds_note),
                iconRes = R.drawable.didit_ic_location_clock
            )
        }
    }
}

@Composable
internal fun ColumnScope.AccountConfirmScreen(state: BankState, actions: BankActions) {
    // Only submission drives the spinner here; starting and cancelling do not.
    val loading = state.isSubmitting

    BankColumnScreen(
        title = stringResource(R.string.didit_bank_account_confirm_title),
        subtitle = stringResource(R.string.didit_bank_account_confirm_description),
        note = BankNote(
            stringResource(R.string.didit_bank_account_confirm_note),
            R.drawable.didit_ic_bank_lock
        ),
        buttons = listOf(
            BankButton(
                stringResource(R.string.didit_bank_account_submit),
                primary = true,
                loading = loading,
                onClick = actions::submitAccount
            ),
            BankButton(
                stringResource(R.string.didit_bank_account_edit),
                primary = false,
                onClick = actions::editAccount
            )
        )
    ) {
        BankSectionLabel(stringResource(R.string.didit_bank_account_confirm_label))
        // The row title is the masked account value and its subtitle is the label of the account
        // field, if one exists.
        BankRow(
            title = BankAccountFields.masked(state.accountFields, state.accountValues),
            leading = {
                BankIcon(R.drawable.didit_ic_bank_institution, size = 16.dp)
            },
            subtitle = BankAccountFields.accountField(state.accountFields)
                ?.let { stringResource(BankAccountFields.label(it)) }
        )

        BankSectionLabel(
            stringResource(R.string.didit_bank_account_confirm_check_label),
            topPadding = 20.dp
        )
        // Falls back to default scopes when no config is loaded.
        val scopes = state.config?.scopes ?: BankScopes()
        BankScopeRows(BankModel.ownershipScopes(scopes))

        // Only Failed errors appear here; Invalid errors are shown against a field on the form
        // screen.
        if (state.accountError is BankAccountSubmitError.Failed) {
            FieldMessage(stringResource(R.string.didit_bank_account_failed), isError = true)
        }
    }
}

/** The message for an error, naming the format the field itself states. */
@Composable
private fun problemText(
    field: BankAccountField,
    problem: BankAccountProblem?,
    value: String,
    lookupCountry: String?
): String {
    // Copied to locals so the null checks below smart-cast to Int.
    val minimum = field.minLength
    val maximum = field.maxLength

    return when (problem) {
        BankAccountProblem.REQUIRED ->
            stringResource(R.string.didit_bank_account_error_required)

        BankAccountProblem.CHARSET ->
            when (field.charset) {
                "digits" -> stringResource(R.string.didit_bank_account_error_digits)
                "alphanumeric" -> stringResource(R.string.didit_bank_account_error_alphanumeric)
                "letters" -> stringResource(R.string.didit_bank_account_error_letters)
                else -> stringResource(R.string.didit_bank_account_invalid)
            }

        BankAccountProblem.COUNTRY_MISMATCH ->
            when {
                // A field prefix is named before the lookup country; if neither is known, a
                // generic message is used.
                field.prefix != null ->
                    stringResource(R.string.didit_bank_account_error_prefix, field.prefix)

                lookupCountry != null ->
                    stringResource(
                        R.string.didit_bank_account_error_country,
                        CountryUtils.getCountryName(lookupCountry)
                    )

                else -> stringResource(R.string.didit_bank_account_invalid)
            }

        BankAccountProblem.LENGTH ->
            when {
                // For example, min 8 and max 8 give the exact-length message with 8, min 6 and max
                // 10 give the range message, and only min 6 with value "1234" falls through to too
                // short.
                minimum != null && minimum == maximum ->
                    stringResource(R.string.didit_bank_account_error_length_exact, minimum)

                minimum != null && maximum != null ->
                    stringResource(R.string.didit_bank_account_error_length_range, minimum, maximum)

                // Reached only when maximum is null, or minimum is null for the next case.
                minimum != null && value.length < minimum ->
                    stringResource(R.string.didit_bank_account_error_too_short)

                maximum != null && value.length > maximum ->
                    stringResource(R.string.didit_bank_account_error_too_long)

                else -> stringResource(R.string.didit_bank_account_invalid)
            }

        // Checksum failures get one fixed message whatever the field's rules.
        BankAccountProblem.CHECKSUM ->
            stringResource(R.string.didit_bank_account_error_checksum)

        else -> stringResource(R.string.didit_bank_account_invalid)
    }
}

/**
 * The offset mapping assumes one separator character after every four original characters, which
 * keeps the cursor in step with the grouped display.
 */
private val IbanGroups = VisualTransformation { text ->
    TransformedText(
        AnnotatedString(BankAccountFields.ibanGroups(text.text)),
        object : OffsetMapping {
            // Offset 4 maps to 4, so the cursor sits before the first separator; 5 maps to 6 and 9
            // maps to 11.
            override fun originalToTransformed(offset: Int) =
                offset + ((offset - 1).coerceAtLeast(0) / 4)

            // Transformed 6 maps back to 5, and 4, the position of the first separator, maps back
            // to 4.
            override fun transformedToOriginal(offset: Int) = offset - (offset / 5)
        }
    )
}

@Composable
internal fun FieldMessage(text: String, isError: Boolean = false) {
    Text(
        text = text,
        modifier = Modifier
            .padding(top = 8.dp)
            .then(
                if (isError) {
                    // A polite live region lets screen readers announce an error when it appears
                    // without cutting off current speech.
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite }
                } else {
                    Modifier
                }
            ),
        color = if (isError) DiditColors.error else ThemeManager.surface1,
        style = boardText(
            size = 12.sp,
            lineHeight = 17.sp,
            letterSpacing = (-0.2).sp,
            weight = FontWeight.Medium
        )
    )
}
