/*
 * Multi-line answer field for a questionnaire question: a rounded, padded box holds a bare text
 * field that shows the caller's text and passes every edit to onTextChange. The caller owns the
 * text state, and this composable keeps none. While the text is empty, a placeholder is drawn from
 * the question or from a string resource. The border switches to a fixed error color when isError
 * is set.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun QuestionnaireTextArea(
    question: QuestionnaireQuestion,
    text: String,
    onTextChange: (String) -> Unit,
    isError: Boolean = false,
) {
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // With no error, the border has the same color as the background fill, so it shows only when
    // isError is true.
    val borderColor = if (isError) Color(0xFFEF4444) else ThemeManager.surface2

    // Padding comes after background and border in the chain, so it insets the text field inside
    // the drawn shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 100.dp)
            .background(ThemeManager.surface2, shape)
            .border(2.dp, borderColor, shape)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingMD),
    ) {
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 80.dp),
            textStyle = FlowType.lede.copy(color = ThemeManager.pillText),
            cursorBrush = SolidColor(ThemeManager.pillText),
            decorationBox = { innerTextField ->
                if (text.isEmpty()) {
                    // A null or empty placeholder falls back to the string resource. Because this
                    // Text comes before innerTextField, the field and its cursor draw on top of
                    // it.
                    Text(
                        text = question.placeholder?.takeIf { it.isNotEmpty() }
                            ?: stringResource(R.string.didit_questionnaire_placeholder_long_answer),
                        style = FlowType.lede,
                        color = ThemeManager.placeholder,
                    )
                }
                innerTextField()
            },
        )
    }
}
