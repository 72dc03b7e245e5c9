/*
 * Renders an editable postal address as five single-line text fields and a country picker, laid
 * out as two full-width rows followed by two rows of side-by-side pairs. The composable keeps no
 * state of its own: each field shows a property of the passed AddressData, and each edit builds a
 * copy with only that property replaced and hands it to onAddressChange. The caller must store
 * that copy and pass it back as address, or the typed text will not appear on the next
 * recomposition. The private AddressField helper gives every text field the same theme colors,
 * shape and text style.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import me.didit.sdk.R
import me.didit.sdk.models.session.AddressData
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The question is only forwarded to the country picker; none of the text fields read it.
 */
@Composable
fun QuestionnaireAddressInput(
    question: QuestionnaireQuestion,
    address: AddressData,
    onAddressChange: (AddressData) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Each lambda copies the address captured in the current composition, so it relies on the
        // caller passing the updated address back before the next edit arrives.
        AddressField(
            value = address.street,
            onValueChange = { onAddressChange(address.copy(street = it)) },
            placeholder = stringResource(R.string.didit_questionnaire_address_street),
        )
        Spacer(Modifier.height(DiditDimensions.spacingMD))
        AddressField(
            value = address.streetExtraInfo,
            onValueChange = { onAddressChange(address.copy(streetExtraInfo = it)) },
            placeholder = stringResource(R.string.didit_questionnaire_address_street_extra),
        )
        Spacer(Modifier.height(DiditDimensions.spacingMD))
        // Top alignment lines up the two children at their top edges if they end up with different
        // heights.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the row's width, minus the spacer, evenly between city and
            // state, so both fields get the same width whatever they contain.
            Column(modifier = Modifier.weight(1f)) {
                AddressField(
                    value = address.city,
                    onValueChange = { onAddressChange(address.copy(city = it)) },
                    placeholder = stringResource(R.string.didit_questionnaire_address_city),
                )
            }
            Spacer(Modifier.width(DiditDimensions.spacingMD))
            Column(modifier = Modifier.weight(1f)) {
                AddressField(
                    value = address.state,
                    onValueChange = { onAddressChange(address.copy(state = it)) },
                    placeholder = stringResource(R.string.didit_questionnaire_address_state),
                )
            }
        }
        Spacer(Modifier.height(DiditDimensions.spacingMD))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                AddressField(
                    value = address.postalCode,
                    onValueChange = { onAddressChange(address.copy(postalCode = it)) },
                    placeholder = stringResource(R.string.didit_questionnaire_address_postal_code),
                    keyboardType = KeyboardType.Text,
                )
            }
            Spacer(Modifier.width(DiditDimensions.spacingMD))
            Column(modifier = Modifier.weight(1f)) {
                // The country goes through the same copy-and-report path as the text fields: the
                // value passed to onCountryChange is stored in address.country and shown again as
                // selectedCountryCode.
                QuestionnaireCountrySelect(
                    question = question,
                    selectedCountryCode = address.country,
                    onCountryChange = { onAddressChange(address.copy(country = it)) },
                    sheetTitle = stringResource(R.string.didit_poa_address_country),
                )
            }
        }
    }
}

/**
 * The caller's modifier comes before fillMaxWidth in the chain, and the keyboard type defaults to
 * plain text.
 */
@Composable
private fun AddressField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // Both border colors equal the container color, so no separate outline shows whether or not
    // the field has focus. Typed text uses the pillText color, while the placeholder uses the
    // placeholder color in the same lede style.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        textStyle = FlowType.lede.copy(color = ThemeManager.pillText),
        placeholder = {
            Text(
                text = placeholder,
                style = FlowType.lede,
                color = ThemeManager.placeholder,
            )
        },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(ThemeManager.radiusButton),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = ThemeManager.surface2,
            unfocusedContainerColor = ThemeManager.surface2,
            cursorColor = ThemeManager.pillText,
            focusedBorderColor = ThemeManager.surface2,
            unfocusedBorderColor = ThemeManager.surface2,
        ),
    )
}
