/*
 * Decides questionnaire flow from the current answers: whether single branching rules, AND/OR
 * groups of them, required_if conditions and question visibility hold. evaluateRule is the base
 * check, and each grouped evaluator runs it for every rule and then combines the results. Graph
 * navigation starts at the start node and follows either next or the first matching branch. It
 * stops at a branching node whose controlling answers are missing or unconfirmed. The object holds
 * no state, so any call depends only on its arguments.
 */
package me.didit.sdk.features.questionnaire.utils

import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.models.session.Branch
import me.didit.sdk.models.session.BranchingRule
import me.didit.sdk.models.session.Condition
import me.didit.sdk.models.session.ConditionOperator
import me.didit.sdk.models.session.GraphNode
import me.didit.sdk.models.session.LogicOperator
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireGraph
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.RequiredIf
import me.didit.sdk.models.session.RuleValue

/**
 * Evaluates questionnaire branching rules, conditions, and required_if.
 */
object ConditionEvaluator {
    /**
     * Evaluate a single branching rule against current answers.
     */
    fun evaluateRule(rule: BranchingRule, answers: Map<String, QuestionnaireAnswerValue>): Boolean {
        val fieldValue = answers[rule.field]
        val ruleValue = rule.value

        // Handle empty field value
        if (fieldValue == null || fieldValue.isEmpty) {
            // A missing or empty answer satisfies only IS_EMPTY. NOT_EQUALS, NOT_IN and
            // IS_NOT_EMPTY therefore all return false here rather than true.
            return evaluateNullValue(rule.operator)
        }

        return when (rule.operator) {
            ConditionOperator.EQUALS -> isEqual(fieldValue, ruleValue)
            ConditionOperator.NOT_EQUALS -> !isEqual(fieldValue, ruleValue)
            ConditionOperator.CONTAINS -> contains(fieldValue, ruleValue)
            ConditionOperator.GREATER_THAN -> compareNumeric(fieldValue, ruleValue) { a, b -> a > b }
            ConditionOperator.GREATER_THAN_OR_EQUALS -> compareNumeric(fieldValue, ruleValue) { a, b -> a >= b }
            ConditionOperator.LESS_THAN -> compareNumeric(fieldValue, ruleValue) { a, b -> a < b }
            ConditionOperator.LESS_THAN_OR_EQUALS -> compareNumeric(fieldValue, ruleValue) { a, b -> a <= b }
            ConditionOperator.IN -> isIn(fieldValue, ruleValue)
            ConditionOperator.NOT_IN -> !isIn(fieldValue, ruleValue)
            // This branch is reached only with a non-empty answer, so IS_EMPTY evaluates to false
            // here.
            ConditionOperator.IS_EMPTY -> fieldValue.isEmpty
            ConditionOperator.IS_NOT_EMPTY -> !fieldValue.isEmpty
        }
    }

    private fun evaluateNullValue(op: ConditionOperator): Boolean {
        return op == ConditionOperator.IS_EMPTY
    }

    private fun isEqual(fieldValue: QuestionnaireAnswerValue, ruleValue: RuleValue?): Boolean {
        // A rule with no value matches only an empty answer.
        if (ruleValue == null) return fieldValue.isEmpty

        // Set comparison for multiple choice
        if (fieldValue is QuestionnaireAnswerValue.MultipleChoice && ruleValue is RuleValue.ArrayValue) {
            // Set comparison ignores order and duplicates, so ["a","b","a"] equals ["b","a"].
            return fieldValue.values.toSet() == ruleValue.value.toSet()
        }

        // Other kinds are compared as strings, and a null string counts as "".
        return valuesEqual(fieldValue.stringValue ?: "", ruleValue.stringValue ?: "")
    }

    private fun valuesEqual(fieldString: String, ruleString: String): Boolean {
        // Exact, case-sensitive match first, then a check in both argument orders so a two-letter
        // and a three-letter country code can match either way round.
        if (fieldString == ruleString) return true

        // Check alpha2/alpha3 cross-matching
        return isSameCountry(fieldString, ruleString) || isSameCountry(ruleString, fieldString)
    }

    private fun isSameCountry(alpha2Candidate: String, alpha3Candidate: String): Boolean {
        // Only a 2-character and a 3-character pair is looked up. "AB" against "ABCD" returns
        // false without a lookup.
        if (alpha2Candidate.length != 2 || alpha3Candidate.length != 3) return false
        val alpha3 = CountryUtils.alpha2ToAlpha3(alpha2Candidate) ?: return false
        // Only the three-letter side is uppercased before it is compared with the lookup result.
        return alpha3 == alpha3Candidate.uppercase()
    }

    private fun contains(fieldValue: QuestionnaireAnswerValue, ruleValue: RuleValue?): Boolean {
        // A rule with no string form never matches.
        val rule = ruleValue?.stringValue ?: return false

        // For arrays, check if any element contains the rule value
        val fieldArr = fieldValue.arrayValue
        if (fieldArr.isNotEmpty()) {
            // Case-insensitive substring test, so the rule "york" matches the element "New York".
            return fieldArr.any { it.lowercase().contains(rule.lowercase()) }
        }

        return (fieldValue.stringValue ?: return false).lowercase().contains(rule.lowercase())
    }

    private fun compareNumeric(
        fieldValue: QuestionnaireAnswerValue,
        ruleValue: RuleValue?,
        comparison: (Double, Double) -> Boolean
    ): Boolean {
        // A rule value with no numeric form makes every comparison false.
        val rule = ruleValue?.doubleValue ?: return false
        val field = when (fieldValue) {
            is QuestionnaireAnswerValue.Number -> fieldValue.value
            is QuestionnaireAnswerValue.Text -> fieldValue.value.toDoubleOrNull() ?: return false
            is QuestionnaireAnswerValue.MultipleChoice -> fieldValue.values.size.toDouble()
            else -> return false
        }
        return comparison(field, rule)
    }

    private fun isIn(fieldValue: QuestionnaireAnswerValue, ruleValue: RuleValue?): Boolean {
        if (ruleValue == null) return false
        // If the rule has no array entries, the any checks below return false.
        val rules = ruleValue.arrayValue

        // For arrays: check if any element matches
        val fieldArr = fieldValue.arrayValue
        if (fieldArr.isNotEmpty()) {
            // True if any selected element matches any listed value under the same string and
            // country-code equality as EQUALS.
            return fieldArr.any { element -> rules.any { valuesEqual(element, it) } }
        }

        val fieldString = fieldValue.stringValue ?: return false
        return rules.any { valuesEqual(fieldString, it) }
    }

    // ── Condition evaluation ──

    /**
     * Evaluate a condition (rules + AND/OR logic).
     */
    fun evaluateCondition(condition: Condition?, answers: Map<String, QuestionnaireAnswerValue>): Boolean {
        // A missing condition or one with no rules counts as met.
        if (condition == null || condition.rules.isEmpty()) return true

        val results = condition.rules.map { evaluateRule(it, answers) }
        return when (condition.logic) {
            LogicOperator.AND -> results.all { it }
            LogicOperator.OR -> results.any { it }
        }
    }

    // ── Branch evaluation ──

    fun evaluateBranch(branch: Branch, answers: Map<String, QuestionnaireAnswerValue>): Boolean {
        // A branch without rules matches unconditionally, so getNextNodeId picks it if it is
        // reached in order.
        if (branch.rules.isEmpty()) return true

        val results = branch.rules.map { evaluateRule(it, answers) }
        return when (branch.logic) {
            LogicOperator.AND -> results.all { it }
            LogicOperator.OR -> results.any { it }
        }
    }

    // ── Required evaluation ──

    /**
     * Evaluate required_if for a field. Returns true if field should be required.
     */
    fun evaluateRequiredIf(requiredIf: RequiredIf?, answers: Map<String, QuestionnaireAnswerValue>): Boolean {
        // Unlike evaluateCondition, a missing or empty required_if means the field is not
        // required.
        if (requiredIf == null || requiredIf.rules.isEmpty()) return false

        val results = requiredIf.rules.map { evaluateRule(it, answers) }
        return when (requiredIf.logic) {
            LogicOperator.AND -> results.all { it }
            LogicOperator.OR -> results.any { it }
        }
    }

    /**
     * Check if a field is required (combines static required + required_if).
     */
    fun isFieldRequired(
        staticRequired: Boolean,
        requiredIf: RequiredIf?,
        answers: Map<String, QuestionnaireAnswerValue>
    ): Boolean {
        // The static flag wins, so required_if is evaluated only when the field is not statically
        // required.
        if (staticRequired) return true
        return evaluateRequiredIf(requiredIf, answers)
    }

    // ── Graph navigation ──

    /**
     * Check if a node has been answered (has a non-empty answer).
     */
    private fun hasNodeAnswer(nodeId: String, answers: Map<String, QuestionnaireAnswerValue>): Boolean {
        val value = answers[nodeId] ?: return false
        return !value.isEmpty
    }

    /**
     * Check if the answers controlling a branching node have been confirmed.
     * The node must have an answer and not be in unconfirmedNodeIds; fields referenced by its
     * branch rules (other than emptiness checks) must not be in unconfirmedNodeIds either.
     */
    fun hasConfirmedBranchAnswers(
        nodeId: String,
        node: GraphNode,
        answers: Map<String, QuestionnaireAnswerValue>,
        unconfirmedNodeIds: Set<String>
    ): Boolean {
        if (!hasNodeAnswer(nodeId, answers) || unconfirmedNodeIds.contains(nodeId)) {
            return false
        }

        // With no branches, only the node's own answer and confirmation matter.
        val branches = node.branches ?: emptyList()

        for (branch in branches) {
            for (rule in branch.rules) {
                // Rules that test only emptiness are skipped. Their field being unconfirmed does
                // not block navigation.
                if (rule.operator == ConditionOperator.IS_EMPTY ||
                    rule.operator == ConditionOperator.IS_NOT_EMPTY
                ) {
                    continue
                }
                if (unconfirmedNodeIds.contains(rule.field)) {
                    return false
                }
            }
        }

        return true
    }

    /**
     * Get the next node ID given current position and answers.
     */
    fun getNextNodeId(
        currentNodeId: String,
        nodes: Map<String, GraphNode>,
        answers: Map<String, QuestionnaireAnswerValue>
    ): String? {
        val node = nodes[currentNodeId] ?: return null

        // Check branches first
        node.branches?.forEach { branch ->
            if (evaluateBranch(branch, answers)) {
                return branch.goto
            }
        }

        // Fall back to default next
        return node.next
    }

    /**
     * Get all reachable node IDs from start, given current answers.
     */
    fun getVisibleNodeIds(
        graph: QuestionnaireGraph,
        answers: Map<String, QuestionnaireAnswerValue>,
        unconfirmedNodeIds: Set<String> = emptySet()
    ): Set<String> {
        // The visited set is both the result and the cycle guard. Revisiting an id ends the walk,
        // so a loop A→B→A yields {A, B}.
        val visible = mutableSetOf<String>()
        var currentId: String? = graph.startNode

        while (currentId != null && !visible.contains(currentId)) {
            visible.add(currentId)
            // An id missing from nodes is still reported as visible, but the walk ends there.
            val node = graph.nodes[currentId] ?: break

            if (!node.hasBranches) {
                currentId = node.next
                continue
            }

            // The branching node itself stays visible, but nothing after it is until its
            // controlling answers are present and confirmed.
            if (!hasConfirmedBranchAnswers(currentId, node, answers, unconfirmedNodeIds)) {
                break
            }

            // This looks the node up again by id and returns null when no branch matches and next
            // is unset, which ends the loop.
            currentId = getNextNodeId(currentId, graph.nodes, answers)
        }

        return visible
    }

    /**
     * Check if a question should be visible based on its node's condition and graph navigation.
     */
    fun isQuestionVisible(
        question: QuestionnaireQuestion,
        graph: QuestionnaireGraph?,
        answers: Map<String, QuestionnaireAnswerValue>,
        visibleNodeIds: Set<String>? = null
    ): Boolean {
        val nodeId = question.nodeId

        // Check graph reachability first
        if (graph != null && nodeId != null) {
            // A precomputed set lets callers avoid repeating the walk for each question. Without
            // one, the walk runs with no unconfirmed ids.
            val reachable = visibleNodeIds ?: getVisibleNodeIds(graph, answers)
            if (!reachable.contains(nodeId)) return false

            // Check node-level condition
            val condition = graph.nodes[nodeId]?.condition
            // When the question has a graph node, its node's condition applies and
            // question.condition is never consulted.
            if (condition != null) {
                return evaluateCondition(condition, answers)
            }

            return true
        }

        // Check question-level condition
        if (question.condition != null) {
            return evaluateCondition(question.condition, answers)
        }

        return true
    }
}
