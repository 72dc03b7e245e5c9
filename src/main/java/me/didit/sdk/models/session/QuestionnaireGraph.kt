package me.didit.sdk.models.session

/**
 * Branching graph of a questionnaire: the walk starts at [startNode] and follows each node's
 * branches or [GraphNode.next].
 */
data class QuestionnaireGraph(
    val startNode: String?,
    val nodes: Map<String, GraphNode>,
)

/** One node of the graph, tied to questions by their `nodeId`. */
data class GraphNode(
    val elementType: QuestionType,
    val title: String?,
    val description: String?,
    val next: String?,
    val branches: List<Branch>?,
    val condition: Condition?,
) {
    val hasBranches: Boolean
        get() = !branches.isNullOrEmpty()
}
