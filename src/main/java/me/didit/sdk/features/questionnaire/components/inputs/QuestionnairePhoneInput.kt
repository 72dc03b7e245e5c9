/*
 * Renders a phone-number question as a country calling-code trigger beside a number field, with a
 * searchable country list shown in a Popup just below that row. QuestionnairePhoneInput holds only
 * the open/closed flag and the measured row size. The phone value itself belongs to the caller:
 * the number field and the country list both report edits by passing a copy of the current
 * PhoneNumberData to onPhoneChange. The dropdown builds its options from the JVM's ISO country
 * list, drops countries without a calling code, and filters the rest locally as the user types.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.models.session.PhoneNumberData
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Phone number question input: a country calling-code trigger that opens a searchable
 * country list in a [Popup], next to the number field.
 */
@Composable
fun QuestionnairePhoneInput(
    question: QuestionnaireQuestion,
    phone: PhoneNumberData,
    onPhoneChange: (PhoneNumberData) -> Unit
) {
    // The trigger toggles this flag, and both a popup dismissal and a country pick clear it. The
    // popup is composed only while it is true.
    var showDropdown by remember { mutableStateOf(false) }
    // This starts at zero and is filled in by onGloballyPositioned after layout. It gives the
    // popup both its vertical offset and its width.
    var rowSize by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current

    // Relative wrapper so the popup anchors to the input row (not the scrollable content).
    Box(modifier = Modifier.fillMaxWidth()) {
        // Items sit at the top of the row rather than centred, so the trigger stays top-aligned if
        // the number field ever grows taller than it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { rowSize = it.size },
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Clicking the trigger while the list is open flips the flag back to false, so the
            // same control both opens and closes the list.
            PhoneCountryTrigger(
                data = phone,
                expanded = showDropdown,
                onClick = { showDropdown = !showDropdown }
            )

            // Number edits copy only the number, so the selected country and calling code are
            // carried over unchanged.
            PhoneNumberField(
                value = phone.number,
                onValueChange = { number ->
                    onPhoneChange(
                        phone.copy(number = number)
                    )
                },
                placeholder = question.placeholder ?: stringResource(R.string.didit_phone_placeholder),
                modifier = Modifier.weight(1f)
            )
        }

        // Popup directly below the input row (8dp gap), anchored top-start.
        if (showDropdown && rowSize.width > 0) {
            // The popup is anchored at the Box's top-start, so it must be pushed down by the row
            // height plus an 8dp gap rounded to whole pixels. For example, a 144 px row at density
            // 3 gives 144 + 24 = 168 px.
            val yOffsetPx = rowSize.height + with(density) { 8.dp.roundToPx() }
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(0, yOffsetPx),
                onDismissRequest = { showDropdown = false },
                properties = PopupProperties(
                    focusable = true,
                    dismissOnBackPress = true,
                    dismissOnClickOutside = true
                )
            ) {
                // The measured row width is converted back to Dp so the list matches the row
                // exactly. On a pick, a country with no known calling code falls back to "1". The
                // popup then closes, which also drops the dropdown's search text.
                PhoneCountryDropdown(
                    width = with(density) { rowSize.width.toDp() },
                    countryCode = phone.countryCode,
                    onCountrySelected = { alpha2 ->
                        val callingCode = CountryUtils.alpha2ToCallingCode(alpha2)
                        onPhoneChange(
                            phone.copy(
                                countryCode = alpha2,
                                callingCode = callingCode ?: "1"
                            )
                        )
                        showDropdown = false
                    }
                )
            }
        }
    }
}

/**
 * These getters read ThemeManager on every access instead of caching a value, so each use picks up
 * the current theme values.
 */
private val fieldShape @Composable get() = RoundedCornerShape(ThemeManager.radiusButton)
private val triggerLabelStyle @Composable get() = FlowType.lede.copy(color = ThemeManager.pillText)
private val fieldTextStyle get() = FlowType.sheetText

@Composable
private fun PhoneCountryTrigger(
    data: PhoneNumberData,
    expanded: Boolean,
    onClick: () -> Unit
) {
    val shape = fieldShape
    // The trigger's 1dp border takes the surface color while the list is open and stays
    // transparent otherwise.
    val borderColor = if (expanded) ThemeManager.surface2 else Color.Transparent
    // The chevron animates between 0 and -180 degrees whenever the expanded flag changes.
    val rotation by animateFloatAsState(
        targetValue = if (expanded) -180f else 0f,
        label = "phone_chevron_rotate"
    )

    Row(
        modifier = Modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(ThemeManager.surface2)
            .border(1.dp, borderColor, shape)
            .clickable(onClick = onClick)
            .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // An empty country code falls back to the "US" flag, so the trigger never asks
            // RemoteFlagView for an empty code.
            RemoteFlagView(
                countryCode = data.countryCode.ifEmpty { "US" },
                size = 20.dp
            )

            // An empty calling code is shown as "+1", which matches the "1" fallback used when a
            // country is picked.
            val label = "+${data.callingCode.ifEmpty { "1" }}"
            Text(
                text = label,
                style = triggerLabelStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .rotate(rotation),
            tint = ThemeManager.pillText
        )
    }
}

@Composable
private fun PhoneNumberField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier
) {
    val shape = fieldShape
    // The field's text color comes from the theme here. The placeholder reuses the same style with
    // only its color swapped, so both share size and font.
    val textStyle = fieldTextStyle.copy(color = ThemeManager.pillText)

    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(ThemeManager.surface2)
            .border(width = 2.dp, color = ThemeManager.surface2, shape = shape)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // KeyboardType.Phone only chooses the soft keyboard layout. Every typed value is passed
        // straight to onValueChange without any filtering or formatting here.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = textStyle,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
            cursorBrush = SolidColor(ThemeManager.pillText),
            decorationBox = { innerTextField ->
                Box {
                    // The placeholder is drawn beneath the inner text field, and only while the
                    // value is empty.
                    if (value.isEmpty()) {
                        Text(
                            text = placeholder,
                            style = textStyle.copy(color = ThemeManager.placeholder)
                        )
                    }
                    innerTextField()
                }
            }
        )
    }
}

@Composable
private fun PhoneCountryDropdown(
    width: Dp,
    countryCode: String,
    onCountrySelected: (String) -> Unit
) {
    // This search state lives inside the dropdown. Because the dropdown leaves composition
    // whenever the popup closes, each reopening starts with an empty search.
    var searchText by remember { mutableStateOf("") }
    val shape = fieldShape
    // Built once per dropdown instance: every ISO country with a known calling code, sorted by label.
    val allOptions = remember {
        // mapNotNull drops every ISO code with no calling code. A code whose calling code is "49"
        // gets the label "<country name> (+49)". Sorting by label therefore orders the list by the
        // name returned from getCountryName.
        Locale.getISOCountries().mapNotNull { cc ->
            val calling = CountryUtils.alpha2ToCallingCode(cc) ?: return@mapNotNull null
            val country = CountryUtils.getCountryName(cc)
            PhoneCountryOption(
                code = cc,
                callingCode = calling,
                dropdownLabel = "$country (+$calling)"
            )
        }.sortedBy { it.dropdownLabel }
    }
    // The filter is recomputed only when the search text changes. It is a case-insensitive
    // substring match on the whole label, so typing "49" or "+4" matches calling codes as well as
    // names. An empty search returns the full list.
    val filteredOptions = remember(searchText, allOptions) {
        if (searchText.isNotEmpty()) {
            allOptions.filter { it.dropdownLabel.contains(searchText, ignoreCase = true) }
        } else {
            allOptions
        }
    }

    // The list's height is capped at 250dp. The LazyColumn's weight(1f) lets it take whatever
    // space remains below the search row and scroll within it.
    Box(
        modifier = Modifier
            .width(width)
            .heightIn(max = 250.dp)
            .shadow(
                elevation = 6.dp,
                shape = shape
            )
            .clip(shape)
            .background(ThemeManager.surface2)
            .border(1.dp, ThemeManager.surface2, shape)
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, end = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .padding(start = 8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Filled.Search,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeManager.surface1
                    )
                }

                BasicTextField(
                    value = searchText,
                    onValueChange = { searchText = it },
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 8.dp),
                    textStyle = fieldTextStyle.copy(color = ThemeManager.pillText),
                    cursorBrush = SolidColor(ThemeManager.button1),
                    singleLine = true,
                    decorationBox = { innerTextField ->
                        Box {
                            if (searchText.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.didit_common_search),
                                    style = fieldTextStyle.copy(color = ThemeManager.placeholder)
                                )
                            }
                            innerTextField()
                        }
                    }
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // The key joins the alpha-2 code with the calling code. Codes from getISOCountries
                // are distinct, so each key is unique and rows keep their identity as the filter
                // changes.
                items(
                    count = filteredOptions.size,
                    key = { index ->
                        val option = filteredOptions[index]
                        option.code + option.callingCode
                    }
                ) { index ->
                    val option = filteredOptions[index]
                    // Selection is matched against the caller's current country code, not the
                    // search text, so the chosen country stays highlighted whenever it is present
                    // in the filtered list.
                    val selected = countryCode == option.code

                    PhoneCountryListItem(
                        option = option,
                        selected = selected,
                        onClick = { onCountrySelected(option.code) }
                    )
                }
            }
        }
    }
}

// ============================================================
// COUNTRY DROPDOWN LIST ITEM
// ============================================================

@Composable
internal fun PhoneCountryListItem(
    option: PhoneCountryOption,
    selected: Boolean,
    onClick: () -> Unit
) {
    // A selected row gets a 6% alpha tint of the text color; all other rows stay transparent. The
    // tint is applied before clickable, so it fills the whole row including its padding.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (selected) {
                    ThemeManager.pillText.copy(alpha = 0.06f)
                } else {
                    Color.Transparent
                }
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        RemoteFlagView(
            countryCode = option.code,
            size = 20.dp
        )

        // weight(1f) gives the label all the width left after the flag, and the label is cut to a
        // single ellipsized line so long country names cannot wrap.
        Text(
            text = option.dropdownLabel,
            modifier = Modifier.weight(1f),
            style = fieldTextStyle.copy(color = ThemeManager.pillText),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}
