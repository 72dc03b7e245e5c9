/*
 * Renders one single-choice questionnaire question as a list that opens on tap. A trigger row
 * shows the selected label, and tapping it toggles a local expanded flag. That flag drives the
 * chevron rotation, the trigger's corner shape and the animated option list. The selection is not
 * stored here: picking a row reports the choice's value through onValueChange and closes the list,
 * and the caller must pass that value back as selectedValue before the label, highlight and check
 * mark change. When the selected choice has requiresTextInput set, a single-line field appears
 * below it, and its text is also owned by the caller through additionalText and
 * onAdditionalTextChange.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowDimens
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun QuestionnaireDropdown(
    question: QuestionnaireQuestion,
    selectedValue: String,
    additionalText: String,
    onValueChange: (String) -> Unit,
    onAdditionalTextChange: (String) -> Unit,
) {
    // Only the open/closed state lives here, kept by remember, so it resets to closed whenever
    // this composable leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Turns the chevron from 0 to 180 degrees over 200 ms, the same duration as the list's expand
    // and shrink, so the arrow flips in step with the list.
    val chevronRotation by animateFloatAsState(if (expanded) 180f else 0f, tween(200), label = "chevron")
    // Matches choices by value, not by label or position; if choices is null or no choice has this
    // value, the result is null and the trigger falls back to a placeholder.
    val selectedLabel = question.choices?.firstOrNull { it.value == selectedValue }?.label

    // While open, the corners are capped by the menu radius so trigger and list join cleanly
    val radius = if (expanded) minOf(ThemeManager.radiusButton, FlowDimens.menuRadius) else ThemeManager.radiusButton

    // While open, the bottom corners are squared to 0 dp so the trigger's lower edge meets the
    // list's flat top edge.
    val triggerShape = RoundedCornerShape(
        topStart = radius,
        topEnd = radius,
        bottomStart = if (expanded) 0.dp else radius,
        bottomEnd = if (expanded) 0.dp else radius,
    )
    // Only the bottom corners are given; the top corners default to zero, so the list hangs flush
    // under the trigger.
    val listShape = RoundedCornerShape(
        bottomStart = radius,
        bottomEnd = radius,
    )

    Column(modifier = Modifier.fillMaxWidth()) {
        // The clip comes before clickable so the press ripple stays inside the rounded shape; each
        // tap flips expanded.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(triggerShape)
                .clickable { expanded = !expanded },
            shape = triggerShape,
            color = ThemeManager.surface2,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = DiditDimensions.spacingMD,
                        vertical = DiditDimensions.spacingLG,
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The text falls back in order: the matched choice's label, then the question's
                // own placeholder, then the SDK's default dropdown placeholder string.
                Text(
                    text = selectedLabel ?: question.placeholder
                        ?: stringResource(R.string.didit_questionnaire_placeholder_dropdown),
                    modifier = Modifier.weight(1f),
                    color = ThemeManager.pillText,
                    style = FlowType.lede,
                )
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .rotate(chevronRotation),
                    tint = ThemeManager.pillText,
                )
            }
        }
        // The list is only composed while expanded is true, and it grows or shrinks vertically
        // over 200 ms.
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(tween(200)),
            exit = shrinkVertically(tween(200)),
        ) {
            // The shadow is drawn before the clip so it stays visible outside the shape. heightIn
            // caps the viewport at 200 dp before verticalScroll, so a long list scrolls inside the
            // box instead of pushing later content down.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(4.dp, listShape)
                    .clip(listShape)
                    .background(ThemeManager.surface2)
                    .heightIn(max = 200.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                Column {
                    question.choices?.forEachIndexed { index, choice ->
                        val isSelected = choice.value == selectedValue
                        // Because background and clickable come before padding, both the highlight
                        // and the tap target cover the whole row, padding included.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(if (isSelected) ThemeManager.pillText.copy(alpha = 0.06f) else Color.Transparent)
                                .clickable {
                                    // The value is reported first and then the list is closed; the
                                    // highlight only moves once the caller passes the new
                                    // selectedValue back.
                                    onValueChange(choice.value)
                                    expanded = false
                                }
                                .padding(
                                    horizontal = DiditDimensions.spacingLG,
                                    vertical = DiditDimensions.spacingMD,
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = choice.label,
                                modifier = Modifier.weight(1f),
                                color = ThemeManager.pillText,
                                style = FlowType.lede,
                            )
                            if (isSelected) {
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = ThemeManager.pillText,
                                )
                            }
                        }
                        // Draws dividers only between rows. With 3 choices, size minus 1 is 2, so
                        // dividers follow index 0 and 1 but not the last row.
                        if (index < (question.choices?.size ?: 0) - 1) {
                            HorizontalDivider(
                                color = ThemeManager.pillText.copy(alpha = 0.5f),
                            )
                        }
                    }
                }
            }
        }

        // Uses the same value match as the label lookup, so the extra field follows the same
        // choice the trigger shows.
        val selectedChoice = question.choices?.firstOrNull { it.value == selectedValue }
        // All three conditions must hold for the field to show. The caller keeps additionalText
        // whether or not the field is visible.
        if (selectedChoice != null && selectedChoice.requiresTextInput && selectedValue.isNotEmpty()) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            // Both border colours match the container colour, so no outline shows when focused or
            // unfocused, and the field looks like the same surface as the trigger.
            OutlinedTextField(
                value = additionalText,
                onValueChange = onAdditionalTextChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = FlowType.lede.copy(color = ThemeManager.pillText),
                placeholder = {
                    Text(text = stringResource(R.string.didit_questionnaire_placeholder_details))
                },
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
    }
}
