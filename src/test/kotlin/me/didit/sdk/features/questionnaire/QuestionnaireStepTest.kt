/*
 * Drives the questionnaire step through its UI with one section that holds a required short text
 * and a required single choice. Each test opens the session via open() and then submits. Full
 * answers are stored and the flow ends. A missing name keeps the step open with a required error
 * and stores nothing. A forced 400 shows the backend's message, and a second Submit then goes
 * through.
 */
package me.didit.sdk.features.questionnaire

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import me.didit.sdk.FlowDriver
import me.didit.sdk.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QuestionnaireStepTest {
    private val backend = TestBackend.stub

    @get:Rule val rule = createEmptyComposeRule()
    private val flow = FlowDriver(rule)

    @After
    fun finish() = flow.finish()

    /**
     * Each choice has a value and a label: Owner is the label the tests click, and owner is the
     * value expected in the stored answers.
     */
    private val questionnaire = mapOf(
        "questionnaire_id" to "q-1",
        "title" to "About you",
        "sections" to listOf(mapOf("uuid" to "s-1", "title" to "About you", "items" to listOf(
            mapOf("uuid" to "q-name", "node_id" to "n-name", "element_type" to "short_text", "title" to "Name", "is_required" to true),
            mapOf("uuid" to "q-role", "node_id" to "n-role", "element_type" to "single_choice", "title" to "Role", "is_required" to true,
                "element_properties" to mapOf("choices" to listOf(mapOf("value" to "owner", "label" to "Owner"), mapOf("value" to "staff", "label" to "Staff")))),
        ))),
    )

    /**
     * Opens a QUESTIONNAIRE session past its intro screen and returns the token, so a test can
     * read the stored answers afterwards.
     */
    private fun open(): String {
        val token = backend.addSession(listOf("QUESTIONNAIRE", "AML"), settings = mapOf("questionnaire" to questionnaire))
        flow.open(token)
        flow.click("Continue")
        flow.shows("About you")
        return token
    }

    @Test
    fun answersAreSubmittedAndTheFlowMovesOn() {
        val token = open()
        // The short text is the only node with a set-text action, so it can be found without a
        // tag.
        rule.onNode(hasSetTextAction()).performTextInput("Ana")
        flow.click("Owner")
        flow.click("Submit")
        flow.shows("You're verified")
        // Stored answers are JSON objects. Keying them by question uuid makes the check
        // independent of their order.
        val answers = backend.session(token)!!.answers.associate { it.get("uuid").asString to it.get("value").asString }
        assertEquals(mapOf("q-name" to "Ana", "q-role" to "owner"), answers)
    }

    @Test
    fun aMissingRequiredAnswerKeepsTheStep() {
        val token = open()
        flow.click("Owner")
        flow.click("Submit")
        flow.shows("This field is required.")
        assertEquals(emptyList<Any>(), backend.session(token)!!.answers)
    }

    @Test
    fun aRefusedSubmissionShowsTheBackendsMessageAndCanBeSentAgain() {
        val token = open()
        rule.onNode(hasSetTextAction()).performTextInput("Ana")
        flow.click("Owner")
        // Only the next call to the submit path fails, so the retry needs no further setup.
        backend.failNext(1, 400, "/v2/questionnaire/submit/")
        flow.click("Submit")
        flow.shows("Failure forced by the stub.")
        assertEquals(emptyList<Any>(), backend.session(token)!!.answers)
        flow.click("Submit")
        flow.shows("You're verified")
    }
}
