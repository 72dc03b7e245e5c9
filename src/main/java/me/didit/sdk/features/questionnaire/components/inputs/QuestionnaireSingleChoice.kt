/*
 * Renders one questionnaire question as a column of tappable choice rows. The caller owns both the
 * selected value and the extra text and passes them back in, so the component keeps no state of
 * its own. Each row compares its choice value with selectedValue to decide whether RadioIndicator
 * draws its filled dot and whether a text field should follow. Taps go out through onValueChange,
 * and typing goes out through onAdditionalTextChange.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Single-choice questionnaire input.
 * - Each choice renders as a tappable surface2 row with a trailing radio.
 * - When a choice with `requiresTextInput` becomes selected, an optional
 *   additional-text TextField is revealed beneath it.
 * - onValueChange receives the choice value; onAdditionalTextChange receives
 *   the additional text input.
 */
@Composable
fun QuestionnaireSingleChoice(
    question: QuestionnaireQuestion,
    selectedValue: String,
    additionalText: String,
    onValueChange: (String) -> Unit,
    onAdditionalTextChange: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null choices list draws an empty column. Selection is matched by value equality, so
        // two choices sharing a value would both show as selected. An empty selectedValue matches
        // only a choice whose value is empty.
        question.choices?.forEach { choice ->
            val isSelected = choice.value == selectedValue
            // The whole padded surface is the tap target. Tapping an already selected row sends
            // the same value again instead of clearing it, so this input cannot be deselected.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = DiditDimensions.spacingXS)
                    .clickable { onValueChange(choice.value) },
                shape = RoundedCornerShape(ThemeManager.radiusButton),
                color = ThemeManager.surface2
            ) {
                Row(
                    modifier = Modifier.padding(DiditDimensions.spacingMD),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1f gives the label all width left after the spacer and the 20dp
                    // radio, so long labels wrap and the radio stays pinned at the row's end.
                    Text(
                        text = choice.label,
                        style = FlowType.lede,
                        color = ThemeManager.pillText,
                        modifier = Modifier.weight(1f)
                    )
                    // The fixed spacer keeps a minimum gap between the label and the radio even
                    // when the label fills its share of the width.
                    Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
                    RadioIndicator(selected = isSelected)
                }
            }

            // Reveal the optional text input when this choice is active + flagged as needing it.
            if (isSelected && choice.requiresTextInput) {
                // One additionalText string serves every flagged choice, so moving from one
                // flagged choice to another shows whatever text the caller still holds. The border
                // colors match the container color, so the field looks borderless whether focused
                // or not. The start padding indents the field under its row.
                OutlinedTextField(
                    value = additionalText,
                    onValueChange = onAdditionalTextChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = DiditDimensions.spacingXL, top = DiditDimensions.spacingXS),
                    placeholder = { Text(DiditTranslations.pleaseSpecify) },
                    singleLine = true,
                    shape = RoundedCornerShape(ThemeManager.radiusButton),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = ThemeManager.surface2,
                        unfocusedContainerColor = ThemeManager.surface2,
                        focusedBorderColor = ThemeManager.surface2,
                        unfocusedBorderColor = ThemeManager.surface2,
                        cursorColor = ThemeManager.pillText
                    ),
                    textStyle = FlowType.lede.copy(color = ThemeManager.pillText)
                )
            }
        }
    }
}

/**
 * Trailing radio indicator.
 * Selected → panel-stroked circle with a panel-colored filled dot; else → faded panel-stroked empty circle.
 */
@Composable
fun RadioIndicator(selected: Boolean) {
    // The outer ring is a 20dp transparent circle. Its 2dp border is full panel color when
    // selected and 40% alpha when not.
    Surface(
        modifier = Modifier.size(20.dp),
        shape = CircleShape,
        color = Color.Transparent,
        border = androidx.compose.foundation.BorderStroke(
            2.dp,
            if (selected) ThemeManager.panel else ThemeManager.panel.copy(alpha = 0.4f)
        )
    ) {
        // The Box centers the 10dp dot inside the 20dp ring. That leaves 5dp on each side, which
        // is 3dp of clear space inside the 2dp border.
        Box(contentAlignment = androidx.compose.ui.Alignment.Center) {
            if (selected) {
                Surface(
                    modifier = Modifier.size(10.dp),
                    shape = CircleShape,
                    color = ThemeManager.panel
                ) {}
            }
        }
    }
}
