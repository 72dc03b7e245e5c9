/*
 * Renders a themed, single-line answer input for one questionnaire question, where the caller owns
 * the text and gets every edit through onTextChange, while the question type picks the keyboard,
 * the capitalization and the default placeholder.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun QuestionnaireTextField(
    question: QuestionnaireQuestion,
    text: String,
    onTextChange: (String) -> Unit,
    isError: Boolean = false
) {
    // EMAIL gets the email keyboard and NUMBER the decimal one; every other question type falls
    // back to plain text.
    val keyboard = when (question.type) {
        QuestionType.EMAIL -> KeyboardType.Email
        QuestionType.NUMBER -> KeyboardType.Decimal
        else -> KeyboardType.Text
    }
    // Email answers are not auto-capitalized, so the first letter is not forced to uppercase;
    // other answers capitalize each sentence.
    val capital = when (question.type) {
        QuestionType.EMAIL -> KeyboardCapitalization.None
        else -> KeyboardCapitalization.Sentences
    }
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // An empty placeholder from the question falls back to the default text
    val placeholder = question.placeholder?.takeIf { it.isNotEmpty() }
        ?: if (question.type == QuestionType.EMAIL)
            // Only null or "" falls back, so a placeholder of " " is shown as is; a question with
            // an empty placeholder and type EMAIL gets the email string.
            stringResource(R.string.didit_questionnaire_placeholder_email)
        else
            stringResource(R.string.didit_questionnaire_placeholder_short_answer)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeManager.surface2, shape)
            .border(2.dp, if (isError) Color(0xFFEF4444) else ThemeManager.surface2, shape)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingLG)
    ) {
        // The field is controlled: it shows only what text holds, so typing appears only once the
        // caller passes the new value back in.
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = FlowType.lede.copy(color = ThemeManager.pillText),
            keyboardOptions = KeyboardOptions(capitalization = capital, keyboardType = keyboard),
            singleLine = true,
            cursorBrush = SolidColor(ThemeManager.pillText),
            decorationBox = { inner ->
                if (text.isEmpty()) {
                    // The placeholder is drawn before the inner field in the same box, so the
                    // cursor sits over it, and it disappears with the first character.
                    Text(placeholder, color = ThemeManager.placeholder, style = FlowType.lede)
                }
                inner()
            }
        )
    }
}
