package me.didit.sdk.features.questionnaire.utils

import android.content.Context
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireGraph
import me.didit.sdk.models.session.QuestionnaireSection

/**
 * Checks the answers of one section before moving on or submitting.
 */
object QuestionnaireValidator {

    private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[A-Za-z]{2,}""")

    /**
     * Errors of the visible questions of [section], in question order, each paired with the
     * question uuid. [answers] is keyed by question uuid; rules are evaluated against the same
     * answers keyed by the section questions' node ids too. Display-only items are skipped.
     * Messages are resolved later through [QuestionnaireValidationError.getMessage], so [context]
     * is not read here.
     */
    fun validateSectionFields(
        section: QuestionnaireSection,
        answers: Map<String, QuestionnaireAnswerValue>,
        graph: QuestionnaireGraph?,
        visibleNodeIds: Set<String>?,
        context: Context,
    ): List<Pair<String, QuestionnaireValidationError>> {
        val ruleAnswers = answers.toMutableMap()
        for (q in section.items) {
            val answer = answers[q.uuid] ?: continue
            q.nodeId?.let { ruleAnswers[it] = answer }
        }
        val errors = mutableListOf<Pair<String, QuestionnaireValidationError>>()
        for (q in section.items) {
            if (q.type.isDisplayOnly) continue
            if (!ConditionEvaluator.isQuestionVisible(q, graph, ruleAnswers, visibleNodeIds)) continue
            val answer = answers[q.uuid]
            val required = ConditionEvaluator.isFieldRequired(q.isRequired, q.requiredIf, ruleAnswers)
            if (answer == null || answer.isEmpty) {
                if (required) errors += q.uuid to QuestionnaireValidationError.Required(q.title)
                continue
            }
            val (selected, extra) = when (answer) {
                is QuestionnaireAnswerValue.SingleChoice -> listOf(answer.value) to answer.extraText
                is QuestionnaireAnswerValue.MultipleChoice -> answer.values to answer.extraText
                else -> emptyList<String>() to null
            }
            val needsText = q.choices.orEmpty().any { it.requiresTextInput && it.value in selected }
            when {
                needsText && extra.isNullOrBlank() ->
                    errors += q.uuid to QuestionnaireValidationError.MissingAdditionalText(q.title)
                q.type == QuestionType.EMAIL && answer is QuestionnaireAnswerValue.Text &&
                    !EMAIL.matches(answer.value.trim()) ->
                    errors += q.uuid to QuestionnaireValidationError.InvalidFormat(q.title)
            }
        }
        return errors
    }
}
