package me.didit.sdk.models.session

/**
 * One questionnaire element, with its texts already in the session language. [nodeId] ties it to
 * a [GraphNode] of the questionnaire graph.
 */
data class QuestionnaireQuestion(
    val uuid: String,
    val nodeId: String?,
    val type: QuestionType,
    val title: String,
    val description: String?,
    val placeholder: String?,
    val isRequired: Boolean,
    val requiredIf: RequiredIf?,
    val condition: Condition?,
    val choices: List<QuestionnaireChoice>?,
    val maxFiles: Int,
) {
    /** This question with a blank title, missing description or condition taken from [node]. */
    fun mergingGraphNode(node: GraphNode): QuestionnaireQuestion = copy(
        title = title.ifBlank { node.title ?: title },
        description = description ?: node.description,
        condition = condition ?: node.condition,
    )
}

/** An option of a choice or dropdown question; [requiresTextInput] asks for extra text. */
data class QuestionnaireChoice(
    val value: String,
    val label: String,
    val requiresTextInput: Boolean,
)
