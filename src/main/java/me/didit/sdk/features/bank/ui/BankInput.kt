/*
 * Draws a labeled, single-line text field for the bank feature, with styling that depends on
 * whether it holds a decimal amount. A small uppercased caption sits above a BasicTextField whose
 * modifier chain adds background, borders, inner padding and accessibility data. A remembered
 * focus flag, updated by the field's focus callback, drives both the decimal border color and the
 * optional focus highlight. The caller owns the text, and every edit goes straight to onChange.
 */
package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.DiditSdk
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The default keyboardOptions reads decimal, so a caller that passes its own options also replaces
 * the Decimal/Ascii keyboard choice.
 */
@Composable
internal fun BankInput(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    decimal: Boolean = false,
    enabled: Boolean = true,
    placeholder: String? = null,
    errorMessage: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions(keyboardType = if (decimal) KeyboardType.Decimal else KeyboardType.Ascii),
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    contentModifier: Modifier = Modifier,
    topPadding: Dp = 25.dp,
    highlightFocused: Boolean = false,
    isError: Boolean = false,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // Local to this call site and never hoisted, so callers cannot read or set focus; it starts
    // false on first composition.
    var isFocused by remember { mutableStateOf(false) }
    Column(
        modifier = modifier.padding(top = topPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the visible caption is uppercased with the SDK locale; the semantics below still
        // use the label as passed.
        val upperLabel = label.uppercase(DiditSdk.sdkLocale)
        Text(
            text = upperLabel,
            color = ThemeManager.secondary,
            style = boardText(9.sp, 13.5.sp, 0.225.sp, FontWeight.Medium),
        )
        // The placeholder uses the base style; the field itself adds color and tabular figures.
        val baseValueStyle = boardText(
            if (decimal) 21.25.sp else 17.sp,
            25.5.sp,
            if (decimal) (-0.6).sp else (-0.425).sp,
            if (decimal) FontWeight.SemiBold else FontWeight.Medium,
        )
        // Only the typed value gets tabular figures ("tnum"), and only in decimal mode, so amount
        // digits keep equal widths while editing.
        val valueStyle = baseValueStyle.copy(color = ThemeManager.primary, fontFeatureSettings = if (decimal) "tnum" else null)

        // Order matters here: background and borders come before the inner padding, so they fill
        // the whole rounded box and the text is inset 16dp by 14dp inside them.
        val styledContentModifier = contentModifier
            .padding(top = 8.dp)
            .fillMaxWidth()
            .heightIn(min = if (decimal) 55.dp else 51.dp)
            .background(if (decimal) ThemeManager.background else ThemeManager.surface2, shape)
            .onFocusChanged { isFocused = it.isFocused }
            // Decimal inputs always get a thin border, stronger while focused.
            .then(
                if (decimal) Modifier.border(
                    1.dp,
                    if (isFocused) ThemeManager.button1.copy(alpha = 0.85f)
                    else ThemeManager.primary.copy(alpha = 0.3f),
                    shape,
                ) else Modifier,
            )
            .then(
                when {
                    // The first matching branch wins. With errorMessage "Required", isError false
                    // and highlightFocused true, a focused field gets the primary border and only
                    // an unfocused one shows the error border; setting isError makes the error
                    // border win even while focused.
                    isError && errorMessage != null -> Modifier.border(2.dp, DiditColors.error, shape)
                    // In decimal mode this 2dp border is drawn after, and so on top of, the 1dp
                    // decimal border.
                    highlightFocused && isFocused -> Modifier.border(2.dp, ThemeManager.primary, shape)
                    errorMessage != null -> Modifier.border(2.dp, DiditColors.error, shape)
                    else -> Modifier
                },
            )
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .semantics(mergeDescendants = false) {
                // The error text is reported whenever errorMessage is non-null, even if isError is
                // false.
                contentDescription = label
                if (errorMessage != null) error(errorMessage)
            }

        // onChange receives the raw value; visualTransformation only changes what is drawn.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            enabled = enabled,
            singleLine = true,
            textStyle = valueStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            visualTransformation = visualTransformation,
            modifier = styledContentModifier,
            decorationBox = { innerTextField ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The weighted box takes the width that trailing content leaves free.
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = androidx.compose.ui.Alignment.TopStart,
                    ) {
                        // The placeholder and the inner field share the box's top-start corner, so
                        // the hint sits under the cursor and disappears on the first character.
                        if (value.isEmpty() && placeholder != null) {
                            Text(
                                text = placeholder,
                                color = ThemeManager.secondary,
                                style = baseValueStyle,
                                maxLines = 1,
                            )
                        }
                        innerTextField()
                    }
                    // It is laid out after the weighted box, so it keeps its own width at the
                    // right edge.
                    trailingContent?.invoke()
                }
            },
        )
    }
}
