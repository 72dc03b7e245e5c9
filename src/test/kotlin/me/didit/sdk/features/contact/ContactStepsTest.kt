/*
 * Runs the email and phone verification steps on Robolectric against the stub backend. openAt
 * opens a session whose contact step is followed by AML and gets past the start screen. type fills
 * the address field. sendCode waits until the stub's inbox holds a code, and enterCode types a
 * code once the code field shows. The tests check on-screen messages together with the stub's
 * inbox, attempt counts and send limits.
 */
package me.didit.sdk.features.contact

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import me.didit.sdk.FlowDriver
import me.didit.sdk.TestBackend
import me.didit.sdk.ui.components.OTP_CODE_FIELD_TAG
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactStepsTest {
    private val backend = TestBackend.stub

    @get:Rule val rule = createEmptyComposeRule()
    private val flow = FlowDriver(rule)

    @After
    fun finish() = flow.finish()

    /** Opens a session whose contact [step] comes before a backend-only check, past the start screen. */
    private fun openAt(step: String, settings: Map<String, Any?> = emptyMap()): String {
        val token = backend.addSession(listOf(step, "AML"), settings = settings)
        flow.open(token)
        flow.click("Continue")
        return token
    }

    private fun type(text: String) {
        // The OTP field is excluded because, once the code entry shows, two nodes accept text and
        // onNode fails unless exactly one matches.
        rule.onNode(hasSetTextAction() and !hasTestTag(OTP_CODE_FIELD_TAG)).performTextReplacement(text)
        rule.waitForIdle()
    }

    /** Sends a code to [address] and waits until it reaches the inbox of the session [token]. */
    private fun sendCode(token: String, address: String) {
        type(address)
        flow.click("Send code")
        // The inbox stays null until the stub has sent a code.
        flow.until { backend.inbox(token) != null }
    }

    private fun enterCode(code: String) {
        // The code entry shows once the SDK has the send's answer.
        flow.until { rule.onAllNodes(hasTestTag(OTP_CODE_FIELD_TAG)).fetchSemanticsNodes().isNotEmpty() }
        // Cleared first, so a second code is not appended to the one typed before.
        rule.onNode(hasTestTag(OTP_CODE_FIELD_TAG)).performTextClearance()
        rule.onNode(hasTestTag(OTP_CODE_FIELD_TAG)).performTextInput(code)
        rule.waitForIdle()
    }

    @Test
    fun emailIsVerifiedWithTheCodeFromTheInbox() {
        val token = openAt("EMAIL")
        flow.shows("Verify your email")
        sendCode(token, "ana@acme.io")
        enterCode(backend.inbox(token)!!)
        flow.shows("You're verified")
    }

    @Test
    fun phoneIsVerifiedWithTheCodeFromTheInbox() {
        val token = openAt("PHONE")
        flow.shows("Verify your phone number")
        sendCode(token, "4155550123")
        enterCode(backend.inbox(token)!!)
        flow.shows("You're verified")
    }

    @Test
    fun invalidNumbersAndAddressesAreRefusedBeforeASend() {
        var token = openAt("PHONE")
        // Three digits are too short for a +1 number, so the SDK refuses the number before sending
        // anything.
        type("123")
        flow.click("Send code")
        flow.shows("Enter the full number after +1.")
        assertNull(backend.inbox(token))
        // Ends the first session before the same test opens another one.
        flow.finish()

        // This setting makes the step refuse free mail addresses, as asserted below.
        token = openAt("EMAIL", mapOf("only_corporate_emails_allowed" to true))
        type("not-an-email")
        flow.click("Send code")
        flow.shows("Enter a valid email address.")
        type("ana@gmail.com")
        flow.click("Send code")
        flow.shows("Use a work email address.")
        assertNull(backend.inbox(token))
    }

    @Test
    fun wrongCodesCountUntilTheTriesRunOut() {
        val token = openAt("EMAIL")
        sendCode(token, "ana@acme.io")
        // Always differs from the real code: 111111 if the real code is 000000, otherwise 000000.
        val wrong = if (backend.inbox(token) == "000000") "111111" else "000000"
        enterCode(wrong)
        flow.shows("Wrong code.")
        // A new code waits for the resend timer.
        rule.onNodeWithText("Resend code in", substring = true).assertExists()
        // Two tries are left after the first wrong code; the loop below brings that to 1 and then
        // 0, and the last wrong code shows "Too many attempts".
        assertEquals(2, backend.session(token)!!.codeAttemptsLeft)
        for (left in 1 downTo 0) {
            enterCode(wrong)
            // The next code waits for the SDK's answer to this one on screen, not just the stub's count.
            flow.shows(if (left > 0) "Wrong code." else "Too many attempts")
            assertEquals(left, backend.session(token)!!.codeAttemptsLeft)
        }
        // The stub's inbox is empty again once the tries have run out.
        assertNull(backend.inbox(token))
    }

    @Test
    fun anExpiredCodeWithNoSendsLeftExplainsTheTriesAreUsedUp() {
        val token = openAt("EMAIL")
        sendCode(token, "ana@acme.io")
        // The code is already expired and no sends are left, so the correct code still ends in
        // "Too many attempts".
        backend.session(token)!!.apply { codeExpiresAt = 0; sendsLeft = 0 }
        enterCode(backend.inbox(token)!!)
        flow.shows("Too many attempts")
        flow.shows("You've made too many attempts. Wait a little and try again.")
    }
}
