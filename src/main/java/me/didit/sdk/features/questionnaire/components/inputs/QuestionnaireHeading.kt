/*
 * Display-only heading of a questionnaire (heading and section-header items): the title, with the
 * description below it when there is one.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Reads only the question's title and description, takes no answer and has no interaction.
 */
@Composable
internal fun QuestionnaireHeading(question: QuestionnaireQuestion) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The title uses pillText, while the description below uses the secondary color.
        Text(text = question.title, style = FlowType.titleSmall, color = ThemeManager.pillText)
        // A null description adds nothing, leaving only the title. An empty but non-null
        // description still adds a Text with its top padding.
        question.description?.let {
            Text(
                text = it,
                modifier = Modifier.padding(top = DiditDimensions.spacingSM),
                style = FlowType.lede,
                color = ThemeManager.secondary,
            )
        }
    }
}
