/*
 * Shows a bottom-sheet country picker for phone numbers, listing every country with a calling code
 * plus every allowed code, sorted by display name, where only allowed countries can be picked.
 * Text typed into the search field goes into q, which filterPhoneCountries turns into the visible
 * list for a LazyColumn of PhoneCountryRow entries. filterPhoneCountries matches dial-code digits
 * when the query fits DIAL_CODE_QUERY, and otherwise matches the row label from phoneCountryLabel,
 * so text search runs on exactly what is shown. Tapping an enabled row calls onSelect and then
 * onDismiss.
 */
package me.didit.sdk.features.phone.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.models.withoutDiacritics
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.ThemedRadioIndicator
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/**
 * Accepts an optional plus, optional whitespace and an optional opening parenthesis, then at least
 * one digit followed by digits, spaces, parentheses or hyphens: "+34", "+ (44" and "1-2" match,
 * while "spain", a lone "+" or "(+4" do not, because a digit must come before any other character.
 */
private val DIAL_CODE_QUERY = Regex("^\\+?\\s*\\(?[0-9][0-9\\s()-]*$")

@Composable
internal fun PhoneCountryPicker(
    allowedCountryCodes: List<String>,
    selectedAlpha2: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Search text, written by the field and reset to empty by the clear icon.
    var q by remember { mutableStateOf("") }
    // Set form of the allowed codes, so each row's enabled check is a hash lookup; it is rebuilt
    // only when the list changes.
    val allowed = remember(allowedCountryCodes) { allowedCountryCodes.toSet() }
    // Each entry is Triple(alpha2, display name, calling code or "" when none is known); distinct
    // matters because alpha2 is the LazyColumn key, and duplicate keys are not allowed there.
    val all = remember(allowedCountryCodes) {
        // Union of every country that has a calling code and every allowed code, so allowed
        // countries missing from the calling-code map still appear in the picker.
        val knownCodes = CountryUtils.allCountriesWithCallingCodes.map { it.first }
        (knownCodes + allowedCountryCodes).distinct()
            .map { alpha2 ->
                Triple(alpha2, CountryUtils.getCountryName(alpha2), CountryUtils.alpha2ToCallingCode(alpha2) ?: "")
            }
            .sortedBy { it.second }
    }

    // Refiltered only when the query or the source list changes, not on every recomposition.
    val filtered = remember(q, all) {
        filterPhoneCountries(all, q)
    }

    SdkBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = ThemeManager.background,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Grabber handle
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .size(36.dp, 5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(ThemeManager.sheetGrabber),
                )
            }

            // Header: close button, centered title, and a spacer balancing the close button
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = DiditDimensions.spacingMD),
            ) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(32.dp)
                        .clip(RoundedCornerShape(50))
                        .background(ThemeManager.surface2)
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Close",
                        modifier = Modifier.size(16.dp),
                        tint = ThemeManager.pillText,
                    )
                }
                // Aligned to the centre of the full-width Box, so its position does not depend on
                // the close button beside it.
                Text(
                    text = stringResource(R.string.didit_questionnaire_country_select_title),
                    style = DiditTypography.headline,
                    color = ThemeManager.primary,
                    modifier = Modifier.align(Alignment.Center),
                )
                Spacer(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .size(32.dp),
                )
            }

            val fieldShape = RoundedCornerShape(ThemeManager.radiusButton)
            // No placeholder is drawn; the decoration box supplies only the rounded background,
            // the text and the optional clear icon.
            BasicTextField(
                value = q,
                onValueChange = { q = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingLG)
                    .padding(bottom = DiditDimensions.spacingMD),
                textStyle = TextStyle(color = ThemeManager.pillText).merge(DiditTypography.body),
                singleLine = true,
                cursorBrush = SolidColor(ThemeManager.panel),
                decorationBox = { innerTextField ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(fieldShape)
                            .background(ThemeManager.surface2, fieldShape)
                            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box(modifier = Modifier.weight(1f)) {
                            innerTextField()
                        }
                        // The clear icon appears only when there is text, and tapping it empties
                        // q, which makes filterPhoneCountries return the full list again.
                        if (q.isNotEmpty()) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(16.dp)
                                    .clickable { q = "" },
                                tint = ThemeManager.secondary,
                            )
                        }
                    }
                },
            )

            val listShape = RoundedCornerShape(ThemeManager.radiusButton)
            // weight(1f) gives the list all the height left below the grabber, header and search
            // field.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = DiditDimensions.spacingLG)
                    .clip(listShape)
                    .background(ThemeManager.surface2, listShape),
            ) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(DiditDimensions.spacingMD),
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
                ) {
                    // Keying by alpha2 keeps each row's identity stable while the filtered list
                    // grows and shrinks.
                    items(filtered, key = { it.first }) { (alpha2, name, dial) ->
                        val enabled = alpha2 in allowed
                        // Disabled rows are not clickable at the modifier level, and onClick also
                        // returns early for them; for enabled rows the choice reaches onSelect
                        // before the sheet is dismissed.
                        PhoneCountryRow(
                            alpha2 = alpha2,
                            name = name,
                            dialCode = dial,
                            isSelected = alpha2 == selectedAlpha2,
                            isEnabled = enabled,
                            onClick = {
                                if (!enabled) return@PhoneCountryRow
                                onSelect(alpha2)
                                onDismiss()
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one country row: flag, name-and-code label, and either a radio indicator or a "not
 * supported" caption; a selected row gets a 6% pillText tint.
 */
@Composable
private fun PhoneCountryRow(
    alpha2: String,
    name: String,
    dialCode: String,
    isSelected: Boolean,
    isEnabled: Boolean,
    onClick: () -> Unit,
) {
    val rowShape = RoundedCornerShape(ThemeManager.radiusButton)
    // Announced as the state of disabled rows, which are also dimmed.
    val disabledStateDesc = stringResource(R.string.didit_contact_country_not_supported)
    // Clipping comes before background and clickable so the tint and ripple follow the rounded
    // shape; padding is applied last so the whole padded row is the touch target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(if (isSelected) ThemeManager.pillText.copy(alpha = 0.06f) else Color.Transparent, rowShape)
            .clickable(enabled = isEnabled, onClick = onClick)
            .then(
                if (isEnabled) {
                    Modifier
                } else {
                    Modifier
                        .alpha(0.5f)
                        .semantics { stateDescription = disabledStateDesc }
                },
            )
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The flag view receives the lowercased alpha2 code at 32dp.
        RemoteFlagView(alpha2.lowercase(), 32.dp)
        Spacer(Modifier.width(DiditDimensions.spacingMD))
        Text(
            text = phoneCountryLabel(name, dialCode),
            modifier = Modifier.weight(1f),
            color = ThemeManager.pillText,
            style = DiditTypography.body,
        )
        Spacer(Modifier.width(DiditDimensions.spacingSM))
        if (isEnabled) {
            ThemedRadioIndicator(selected = isSelected)
        } else {
            // Unsupported countries show a localized label instead of the radio indicator.
            Text(
                text = disabledStateDesc,
                color = ThemeManager.secondary,
                style = DiditTypography.caption,
            )
        }
    }
}

/**
 * Empty or whitespace-only queries return the input list itself. Otherwise a query fitting
 * DIAL_CODE_QUERY matches by dial-code digits, and any other query matches by normalized label
 * text. Examples: "+34" keeps codes starting with 34; "34" also keeps "234"; "espa" matches
 * "España (+34)"; "(+4" fails the regex and so falls to text search, matching labels containing
 * "(+4".
 */
internal fun filterPhoneCountries(
    countries: List<Triple<String, String, String>>,
    query: String,
): List<Triple<String, String, String>> {
    val rawQuery = query.trim()
    val normalizedQuery = normalizeSearchText(rawQuery)
    // Normalization happens before the emptiness check.
    if (normalizedQuery.isEmpty()) return countries

    // Countries with an empty calling code can still match here by name, since their label is the
    // bare name.
    if (!DIAL_CODE_QUERY.matches(normalizedQuery)) {
        return countries.filter { (_, name, dialCode) ->
            normalizeSearchText(phoneCountryLabel(name, dialCode)).contains(normalizedQuery)
        }
    }

    // Only digits are compared, so "+1 (2" becomes "12"; the regex guarantees at least one digit,
    // so countries whose dial code is empty never match this branch.
    val normalizedCode = normalizedQuery.filter { it in '0'..'9' }
    // A leading plus anchors the match to the start of the dial code; without one, the digits may
    // appear anywhere in it.
    val matchesFromStart = normalizedQuery.startsWith("+")

    return countries.filter { (_, _, dialCode) ->
        val normalizedDial = dialCode.filter { it in '0'..'9' }
        if (matchesFromStart) normalizedDial.startsWith(normalizedCode) else normalizedDial.contains(normalizedCode)
    }
}

/**
 * Builds the row label, e.g. name "Spain" with code "34" gives "Spain (+34)"; a blank code yields
 * just the name, so no empty "(+)" is shown.
 */
internal fun phoneCountryLabel(name: String, callingCode: String): String {
    return if (callingCode.isNotBlank()) "$name (+$callingCode)" else name
}

/**
 * Lowercasing uses Locale.ROOT so matching does not change with the device language, for instance
 * Turkish dotted and dotless i.
 */
private fun normalizeSearchText(value: String): String =
    value.withoutDiacritics().lowercase(Locale.ROOT)
