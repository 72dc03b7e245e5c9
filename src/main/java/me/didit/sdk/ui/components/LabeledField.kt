/*
 * Provides Compose form fields: a single-line text field whose label floats above the input once
 * it is focused or filled, plus date and select variants that reuse it in a read-only, tap-to-open
 * mode. LabeledField derives its border and label colors from error, focus and theme state. It
 * renders an editable BasicTextField, or a plain Text when onClick is given, and shows at most one
 * message line underneath. IsoDateField turns an ISO string into display text and delegates
 * picking to showIsoDatePicker, while ChoiceField maps a stored value to its display label and
 * opens a DropdownMenu. Focus is tracked inside LabeledField and only the editable text field
 * updates it.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Callers own the text: value is shown as given and every keystroke goes to onValueChange, so the
 * field only changes when the caller feeds the new string back in. Passing onClick switches to
 * read-only mode, where onValueChange, keyboard options, focusRequester and testTag are not used.
 */
@Composable
internal fun LabeledField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    error: String? = null,
    hint: String? = null,
    supportingText: String? = null,
    placeholder: String? = null,
    isPassword: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.None,
    imeAction: ImeAction = ImeAction.Done,
    onDone: () -> Unit = {},
    focusRequester: FocusRequester? = null,
    onClick: (() -> Unit)? = null,
    trailingIconRes: Int? = null,
    leadingIconRes: Int? = null,
    testTag: String? = null
) {
    val tokens = FlowColors.current
    // focused uses plain remember, so it resets when the composable leaves composition or the
    // activity is recreated; passwordVisible uses rememberSaveable and survives configuration
    // changes.
    var focused by remember { mutableStateOf(false) }
    var passwordVisible by rememberSaveable { mutableStateOf(false) }
    val dangerTextFg = dangerTextColor(ThemeManager.isDark)
    val shape = RoundedCornerShape(14.dp)
    // Priority is error, then focus, then the neutral line, so a focused field with an error still
    // shows the danger border.
    val borderColor = when {
        error != null -> dangerTextFg
        focused -> ThemeManager.button1
        else -> tokens.fieldLine
    }
    val labelColor = if (error != null) dangerTextFg else tokens.textSubtle
    // Decides where the label sits. With an empty, unfocused field, the label is drawn at input
    // size inside the box. When the user taps, focused becomes true and the label moves up as a
    // caption, and the placeholder (if any) takes its spot. Once text exists, the label stays up
    // even after focus is lost.
    val showFloatingLabel = value.isNotEmpty() || focused
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // clip comes before background and border so the rounded shape bounds both. Clickable
        // semantics exist only in read-only mode and announce label and value together, such as
        // "Country, Spain" when label is "Country" and value is "Spain".
        val contentModifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(shape)
            .background(tokens.surface)
            .border(1.dp, borderColor, shape)
            .then(
                if (onClick != null) Modifier.clickable(
                    role = Role.Button,
                    onClick = onClick,
                )
                    .semantics(mergeDescendants = false) {
                        contentDescription = if (value.isNotEmpty()) "$label, $value" else label
                        if (error != null) this.error(error)
                    }
                else Modifier
            )
            .then(
                Modifier.padding(
                    start = 14.dp,
                    top = 0.dp,
                    end = if (isPassword || trailingIconRes != null) 0.dp else 14.dp,
                    bottom = 0.dp
                )
            )
        // The end padding in contentModifier drops to zero when a 44dp trailing box follows,
        // because that box supplies its own spacing and touch area.
        Row(
            modifier = contentModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (leadingIconRes != null) {
                Icon(
                    painter = painterResource(leadingIconRes),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 12.dp)
                        .size(16.dp),
                    tint = tokens.textSubtle
                )
            }
            // weight(1f) gives the text column all width left after the leading icon and the
            // trailing box.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                if (showFloatingLabel) {
                    Text(
                        text = label,
                        color = labelColor,
                        style = FlowType.caption
                    )
                }
                // The in-place label, the placeholder and the input are stacked in the same spot;
                // the input is drawn last, so the empty text field sits over the label or
                // placeholder text underneath.
                Box(
                    modifier = Modifier
                ) {
                    if (!showFloatingLabel) {
                        Text(
                            text = label,
                            color = labelColor,
                            style = FlowType.input
                        )
                    }
                    // The placeholder appears only while the label is floating and nothing has
                    // been typed, so it never overlaps the in-place label.
                    if (showFloatingLabel && value.isEmpty() && placeholder != null) {
                        Text(
                            text = placeholder,
                            color = tokens.textSubtle,
                            style = FlowType.input
                        )
                    }
                    // In read-only mode, no focus listener is attached, so focused stays false and
                    // the border never takes the focus color; taps are handled by the row's
                    // clickable.
                    if (onClick != null) {
                        Text(
                            text = value,
                            color = tokens.heading,
                            style = FlowType.input
                        )
                    } else {
                        // onFocusChanged is the only writer of focused, which drives both the
                        // border color and the floating label.
                        BasicTextField(
                            value = value,
                            onValueChange = onValueChange,
                            modifier = Modifier
                                .fillMaxWidth()
                                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                                .onFocusChanged { focused = it.isFocused }
                                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
                                .semantics {
                                    // Screen readers hear the label even when the visible label is
                                    // drawn separately, and the error text is exposed as the
                                    // node's error state.
                                    contentDescription = label
                                    if (error != null) this.error(error)
                                },
                            textStyle = FlowType.input.copy(color = tokens.heading),
                            keyboardOptions = KeyboardOptions(
                                capitalization = capitalization,
                                autoCorrectEnabled = false,
                                keyboardType = keyboardType,
                                imeAction = imeAction
                            ),
                            keyboardActions = KeyboardActions(
                                onDone = { onDone() },
                                onNext = { onDone() }
                            ),
                            singleLine = true,
                            visualTransformation = if (isPassword && !passwordVisible)
                                PasswordVisualTransformation() else VisualTransformation.None,
                            cursorBrush = SolidColor(tokens.heading)
                        )
                    }
                }
            }
            if (isPassword) {
                // Same text serves as the toggle's action and its current state.
                val toggleLabel = stringResource(
                    if (passwordVisible) R.string.didit_vf_hide_value
                    else R.string.didit_vf_show_value
                )
                // A 44dp box gives the small eye icon a larger touch target. Flipping
                // passwordVisible recomposes the text field with or without
                // PasswordVisualTransformation, and the label switches between the show and hide
                // strings.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clickable(role = Role.Button) { passwordVisible = !passwordVisible }
                        .semantics {
                            this.contentDescription = toggleLabel
                            this.stateDescription = toggleLabel
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(R.drawable.didit_ic_vf_eye),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = tokens.textSubtle
                    )
                }
            } else if (trailingIconRes != null) {
                // The trailing icon has no click handler of its own; in ChoiceField the whole
                // row's clickable opens the menu, so the chevron just marks the field as a select.
                Box(
                    modifier = Modifier.size(44.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(trailingIconRes),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = tokens.textSubtle
                    )
                }
            }
        }
        // Only one message line is shown: error hides hint, and hint hides supportingText.
        if (error != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(R.drawable.didit_ic_vf_alert),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = dangerTextFg
                )
                Text(
                    text = error,
                    color = dangerTextFg,
                    style = FlowType.small
                )
            }
        } else if (hint != null) {
            Text(
                text = hint,
                color = tokens.textSubtle,
                style = FlowType.small
            )
        } else if (supportingText != null) {
            Text(
                text = supportingText,
                color = tokens.textSubtle,
                style = FlowType.small
            )
        }
    }
}


/**
 * Read-only date field: the displayed text is derived from iso, and edits arrive only through
 * showIsoDatePicker, which receives the raw iso and the caller's onValueChange.
 */
@Composable
internal fun IsoDateField(
    label: String,
    iso: String,
    onValueChange: (String) -> Unit,
    error: String? = null,
    hint: String? = null,
    supportingText: String? = null
) {
    val context = LocalContext.current
    // When formatIsoDate returns null, the raw iso string is shown unchanged instead of an empty
    // field.
    val formatted = formatIsoDate(iso) ?: iso
    LabeledField(
        label = label,
        value = formatted,
        onValueChange = {},
        error = error,
        hint = hint,
        supportingText = supportingText,
        onClick = { showIsoDatePicker(context, iso, onValueChange) },
        leadingIconRes = R.drawable.didit_ic_vf_calendar
    )
}

// ────────────────────────── Choice field (select) ──────────────────────────

/**
 * Select-style field that opens a [DropdownMenu] on tap.
 * [options] is a list of (value, display) pairs.
 */
@Composable
internal fun ChoiceField(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    onValueChange: (String) -> Unit,
    error: String? = null,
    hint: String? = null,
    supportingText: String? = null
) {
    // open is plain remember state, so an expanded menu closes if the activity is recreated.
    var open by remember { mutableStateOf(false) }
    Box {
        // The first pair whose value matches supplies the display text; with options [("es",
        // "Spain")], value "es" shows "Spain", while an unmatched "xx" is shown raw as "xx".
        // Duplicate values resolve to the first entry.
        val display = options.firstOrNull { it.first == value }?.second ?: value
        LabeledField(
            label = label,
            value = display,
            onValueChange = {},
            error = error,
            hint = hint,
            supportingText = supportingText,
            onClick = { open = true },
            trailingIconRes = R.drawable.didit_ic_vf_chevron_down
        )
        // DropdownMenu positions itself relative to the enclosing Box, so it drops below the
        // field; dismissing it by tapping outside closes it without calling onValueChange.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false }
        ) {
            // Each item reports the stored value, not its display label, and closes the menu
            // before notifying the caller.
            options.forEach { (optionValue, optionLabel) ->
                DropdownMenuItem(
                    text = {
                        androidx.compose.foundation.layout.Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                Text(
                                    text = optionLabel,
                                    style = FlowType.body
                                )
                            }
                        }
                    },
                    onClick = {
                        open = false
                        onValueChange(optionValue)
                    }
                )
            }
        }
    }
}
