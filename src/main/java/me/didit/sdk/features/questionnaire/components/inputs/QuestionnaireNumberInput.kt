/*
 * Single-line numeric answer input. The typed text is kept locally so partial input such as "1."
 * stays on screen; the caller gets the parsed number, or null when the field is blank or not a
 * number.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.formatNumber

@Composable
internal fun QuestionnaireNumberInput(
    question: QuestionnaireQuestion,
    value: Double?,
    onValueChange: (Double?) -> Unit,
    isError: Boolean = false,
) {
    var text by remember(question.uuid) { mutableStateOf(value?.let { formatNumber(it) } ?: "") }
    QuestionnaireTextField(
        question = question,
        text = text,
        onTextChange = { new ->
            text = new
            onValueChange(new.replace(',', '.').toDoubleOrNull())
        },
        isError = isError,
    )
}
