/*
 * Checks that validateSectionFields returns one error for each failing visible question, in
 * section order, and types each error by the rule it breaks. The section mixes a heading, a
 * required text, a choice whose option asks for extra text, a required_if long text, an email and
 * a hidden required question.
 */
package me.didit.sdk.features.questionnaire.utils

import android.content.ContextWrapper
import me.didit.sdk.models.session.BranchingRule
import me.didit.sdk.models.session.Condition
import me.didit.sdk.models.session.ConditionOperator
import me.didit.sdk.models.session.LogicOperator
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireAnswerValue.SingleChoice
import me.didit.sdk.models.session.QuestionnaireAnswerValue.Text
import me.didit.sdk.models.session.QuestionnaireChoice
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.QuestionnaireSection
import me.didit.sdk.models.session.RequiredIf
import me.didit.sdk.models.session.RuleValue
import org.junit.Assert.assertEquals
import org.junit.Test

class QuestionnaireValidatorTest {
    /**
     * Each question uses its uuid as its id, node and title, so errors can be matched by uuid.
     */
    private fun q(
        uuid: String, type: QuestionType, required: Boolean = false, requiredIf: RequiredIf? = null,
        condition: Condition? = null, choices: List<QuestionnaireChoice>? = null,
    ) = QuestionnaireQuestion(uuid, uuid, type, uuid, null, null, required, requiredIf, condition, choices, 0)

    /**
     * This rule makes why required once role is answered other.
     */
    private val otherChosen = listOf(BranchingRule("role", ConditionOperator.EQUALS, RuleValue.StringValue("other")))

    @Test
    fun eachVisibleQuestionIsCheckedByItsOwnRules() {
        val section = QuestionnaireSection("s", null, null, listOf(
            q("title", QuestionType.HEADING, required = true),
            q("name", QuestionType.SHORT_TEXT, required = true),
            q("role", QuestionType.SINGLE_CHOICE, choices = listOf(QuestionnaireChoice("other", "Other", true))),
            q("why", QuestionType.LONG_TEXT, requiredIf = RequiredIf(otherChosen, LogicOperator.AND)),
            q("mail", QuestionType.EMAIL),
            q("hidden", QuestionType.SHORT_TEXT, required = true, condition = Condition(
                listOf(BranchingRule("name", ConditionOperator.EQUALS, RuleValue.StringValue("show"))), LogicOperator.AND,
            )),
        ))
        // Only role and mail are answered.
        val answers = mapOf("role" to SingleChoice("other"), "mail" to Text("not-an-address"))
        val errors = QuestionnaireValidator.validateSectionFields(section, answers, null, null, ContextWrapper(null))
        // The heading is skipped even though it is marked required. hidden is skipped because name
        // is not show. role fails because the chosen option (its true flag) asks for extra text
        // that is missing. why is required because role is other. mail fails its format check.
        assertEquals(
            listOf(
                "name" to QuestionnaireValidationError.Required::class,
                "role" to QuestionnaireValidationError.MissingAdditionalText::class,
                "why" to QuestionnaireValidationError.Required::class,
                "mail" to QuestionnaireValidationError.InvalidFormat::class,
            ),
            errors.map { it.first to it.second::class },
        )
    }
}
