/*
 * Renders a multi-select questionnaire question as a column of tappable rows, each pairing a label
 * with a checkbox mark drawn by CheckboxIndicator. The caller owns the selection: a tap passes a
 * new list to onValuesChange, and the rows redraw from the selectedValues passed back in. One
 * shared additionalText string feeds a text field shown under each selected option that requires
 * text input. Colours, radii and spacing come from ThemeManager and DiditDimensions.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Checkbox-style multi-select with optional free-text per option.
 */
@Composable
fun QuestionnaireMultipleChoice(
  question: QuestionnaireQuestion,
  selectedValues: List<String>,
  additionalText: String,
  onValuesChange: (List<String>) -> Unit,
  onAdditionalTextChange: (String) -> Unit,
) {
  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // When choices is null nothing is drawn and the Column stays empty; otherwise rows follow the
    // order of the choices list.
    question.choices?.forEach { choice ->
      val selected = choice.value in selectedValues
      Surface(
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 0.dp, vertical = DiditDimensions.spacingXS)
          .clickable {
            // The list is never changed in place. Tapping "c" with ["a","b"] sends ["a","b","c"],
            // and tapping "a" sends ["b"]. The checkbox only flips if the caller stores this list
            // and passes it back.
            onValuesChange(
              if (selected) selectedValues - choice.value else selectedValues + choice.value,
            )
          },
        shape = RoundedCornerShape(ThemeManager.radiusButton),
        color = ThemeManager.surface2,
      ) {
        Row(
          modifier = Modifier.padding(DiditDimensions.spacingMD),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // The weight of 1f gives the label all the width left after the spacer and checkbox,
          // which keeps the mark on the right edge.
          Text(
            text = choice.label,
            modifier = Modifier.weight(1f),
            color = ThemeManager.pillText,
            style = FlowType.lede,
          )
          Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
          CheckboxIndicator(checked = selected)
        }
      }
      // Every selected option that requires text gets a field bound to the same additionalText, so
      // typing in one changes them all. Deselecting an option leaves additionalText as it was.
      if (selected && choice.requiresTextInput) {
        // Both border colours equal the container colour, so no outline shows whether or not the
        // field has focus.
        OutlinedTextField(
          value = additionalText,
          onValueChange = onAdditionalTextChange,
          modifier = Modifier
            .fillMaxWidth()
            .padding(start = DiditDimensions.spacingXL, top = DiditDimensions.spacingXS),
          textStyle = FlowType.lede.copy(color = ThemeManager.pillText),
          placeholder = { Text("Please specify") },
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
}

/** Square checkbox mark; filled with the panel colour and a check icon when checked. */
@Composable
fun CheckboxIndicator(
  checked: Boolean,
  size: Dp = 20.dp,
  cornerRadius: Dp = 4.dp,
  uncheckedBorderColor: Color = ThemeManager.panel,
) {
  // When checked, both the fill and the border use panel, so uncheckedBorderColor only takes
  // effect while unchecked.
  Surface(
    modifier = Modifier.size(size),
    shape = RoundedCornerShape(cornerRadius),
    color = if (checked) ThemeManager.panel else Color.Transparent,
    border = BorderStroke(1.dp, if (checked) ThemeManager.panel else uncheckedBorderColor),
  ) {
    if (checked) {
      // The icon stays 14dp whatever size is passed in. With a null contentDescription, screen
      // readers don't announce the mark.
      Icon(
        imageVector = Icons.Filled.Check,
        contentDescription = null,
        modifier = Modifier
          .size(14.dp)
          .padding(1.dp),
        tint = Color.White,
      )
    }
  }
}
