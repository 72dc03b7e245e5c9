/*
 * Single-line numeric answer input. The typed text is kept locally so partial input such as "1."
 * stays on screen; the caller gets the parsed number, or null when the field is blank or not a
 * number.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.formatNumber
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun QuestionnaireNumberInput(
    question: QuestionnaireQuestion,
    value: Double?,
    onValueChange: (Double?) -> Unit,
    isError: Boolean = false,
) {
    var text by remember(question.uuid) { mutableStateOf(value?.let { formatNumber(it) } ?: "") }
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    val placeholder = question.placeholder?.takeIf { it.isNotEmpty() }
        ?: stringResource(R.string.didit_questionnaire_placeholder_short_answer)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeManager.surface2, shape)
            .border(2.dp, if (isError) Color(0xFFEF4444) else ThemeManager.surface2, shape)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingLG)
    ) {
        BasicTextField(
            value = text,
            onValueChange = { new ->
                text = new
                onValueChange(new.replace(',', '.').toDoubleOrNull())
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = FlowType.lede.copy(color = ThemeManager.pillText),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            cursorBrush = SolidColor(ThemeManager.pillText),
            decorationBox = { inner ->
                if (text.isEmpty()) {
                    Text(placeholder, color = ThemeManager.placeholder, style = FlowType.lede)
                }
                inner()
            }
        )
    }
}
