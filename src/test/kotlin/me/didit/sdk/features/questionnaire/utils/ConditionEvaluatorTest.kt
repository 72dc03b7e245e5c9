/*
 * Unit-tests ConditionEvaluator: single-rule operators, the handling of missing answers, AND/OR
 * joining of rules, the different results empty rule sets give for visibility and for requirement,
 * and branching over a questionnaire graph. The helpers rule and matches put one rule on field f
 * and an optional answer into the map evaluateRule reads. A null answer therefore means the field
 * is absent from that map.
 */
package me.didit.sdk.features.questionnaire.utils

import me.didit.sdk.models.session.Branch
import me.didit.sdk.models.session.BranchingRule
import me.didit.sdk.models.session.Condition
import me.didit.sdk.models.session.ConditionOperator
import me.didit.sdk.models.session.ConditionOperator.CONTAINS
import me.didit.sdk.models.session.ConditionOperator.EQUALS
import me.didit.sdk.models.session.ConditionOperator.GREATER_THAN
import me.didit.sdk.models.session.ConditionOperator.IN
import me.didit.sdk.models.session.ConditionOperator.IS_EMPTY
import me.didit.sdk.models.session.ConditionOperator.NOT_EQUALS
import me.didit.sdk.models.session.ConditionOperator.NOT_IN
import me.didit.sdk.models.session.GraphNode
import me.didit.sdk.models.session.LogicOperator
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireGraph
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireAnswerValue.MultipleChoice
import me.didit.sdk.models.session.QuestionnaireAnswerValue.Text
import me.didit.sdk.models.session.RequiredIf
import me.didit.sdk.models.session.RuleValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConditionEvaluatorTest {
    /**
     * Every rule built here targets field f, the same key that matches uses for the answer.
     */
    private fun rule(op: ConditionOperator, value: RuleValue?) = BranchingRule("f", op, value)
    /**
     * A null answer gives an empty map, meaning the question is unanswered. This differs from
     * QuestionnaireAnswerValue.Empty, which is present but holds nothing.
     */
    private fun matches(op: ConditionOperator, value: RuleValue?, answer: QuestionnaireAnswerValue?) =
        ConditionEvaluator.evaluateRule(rule(op, value), listOfNotNull(answer?.let { "f" to it }).toMap())

    private val yes = RuleValue.StringValue("yes")

    @Test
    fun operatorsCompareAnswersAsTheRuleSays() {
        // Countries match across their two- and three-letter codes.
        assertTrue(matches(EQUALS, RuleValue.StringValue("ESP"), Text("ES")))
        // EQUALS against an array compares as sets, so the duplicates and the order of the chosen
        // values do not matter.
        assertTrue(matches(EQUALS, RuleValue.ArrayValue(listOf("a", "b")), MultipleChoice(listOf("b", "a", "a"))))
        // CONTAINS looks for the rule value inside each chosen value, ignoring case: BANK is found
        // in Central bank.
        assertTrue(matches(CONTAINS, RuleValue.StringValue("BANK"), MultipleChoice(listOf("Central bank"))))
        // GREATER_THAN parses the text answer as a number, so 18 > 17 holds. A rule value that is
        // not a number makes the result false rather than throwing.
        assertTrue(matches(GREATER_THAN, RuleValue.NumberValue(17.0), Text("18")))
        assertFalse(matches(GREATER_THAN, RuleValue.StringValue("many"), Text("18")))
        // IN matches DE against DEU in the same way EQUALS matched ES to ESP, so NOT_IN is false
        // for that answer.
        assertTrue(matches(IN, RuleValue.ArrayValue(listOf("FRA", "DEU")), Text("DE")))
        assertFalse(matches(NOT_IN, RuleValue.ArrayValue(listOf("FRA", "DEU")), Text("DE")))
    }

    @Test
    fun aMissingAnswerOnlySatisfiesIsEmpty() {
        // The negated operators are not vacuously true: NOT_EQUALS on an absent answer and NOT_IN
        // on an Empty answer are both false.
        assertTrue(matches(IS_EMPTY, null, null))
        assertFalse(matches(NOT_EQUALS, yes, null))
        assertFalse(matches(NOT_IN, RuleValue.ArrayValue(listOf("x")), QuestionnaireAnswerValue.Empty))
    }

    @Test
    fun logicJoinsRulesAndEmptyRuleSetsDifferForVisibilityAndRequirement() {
        val answers = mapOf("a" to Text("yes"), "b" to Text("no"))
        val both = listOf(BranchingRule("a", EQUALS, yes), BranchingRule("b", EQUALS, yes))
        // With a = yes and b = no, AND fails on b while OR passes on a.
        assertFalse(ConditionEvaluator.evaluateCondition(Condition(both, LogicOperator.AND), answers))
        assertTrue(ConditionEvaluator.evaluateCondition(Condition(both, LogicOperator.OR), answers))
        // No rules: always visible, never required by required_if.
        assertTrue(ConditionEvaluator.evaluateCondition(Condition(emptyList(), LogicOperator.AND), answers))
        // A required_if with no rules never makes a field required, while a condition with no
        // rules always leaves the field visible.
        assertFalse(ConditionEvaluator.evaluateRequiredIf(RequiredIf(emptyList(), LogicOperator.AND), answers))
        assertEquals(
            listOf(false, true),
            listOf(emptyMap(), answers).map {
                // The field is not required by its flag, so it becomes required only through the
                // rule a = yes. This gives false with no answers and true with the answers map.
                ConditionEvaluator.isFieldRequired(false, RequiredIf(both.take(1), LogicOperator.AND), it)
            },
        )
    }

    @Test
    fun aBranchSkipsASectionOnceItsAnswerIsGiven() {
        // Each node carries a type, a next id and optional branches; the graph walk uses nothing
        // else, and the other fields are null.
        fun node(type: QuestionType, next: String?, branches: List<Branch>? = null) =
            GraphNode(type, null, null, next, branches, null)
        // q1 normally leads on to s2. Its branch sends the answer no straight to s3, skipping s2
        // and q2.
        val graph = QuestionnaireGraph("q1", mapOf(
            "q1" to node(QuestionType.SINGLE_CHOICE, "s2", listOf(
                Branch(listOf(BranchingRule("q1", EQUALS, RuleValue.StringValue("no"))), LogicOperator.AND, "s3"),
            )),
            "s2" to node(QuestionType.SECTION_HEADER, "q2"),
            "q2" to node(QuestionType.SHORT_TEXT, "s3"),
            "s3" to node(QuestionType.SECTION_HEADER, "q3"),
            "q3" to node(QuestionType.SHORT_TEXT, null),
        ))
        val visible = { answer: String? ->
            ConditionEvaluator.getVisibleNodeIds(graph, listOfNotNull(answer?.let { "q1" to Text(it) }).toMap())
        }
        // While q1 is unanswered the walk stops at q1, so nothing after it is visible.
        assertEquals(setOf("q1"), visible(null))
        assertEquals(setOf("q1", "s3", "q3"), visible("no"))
        assertEquals(setOf("q1", "s2", "q2", "s3", "q3"), visible("yes"))
    }
}
