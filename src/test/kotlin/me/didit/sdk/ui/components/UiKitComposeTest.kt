/*
 * Composes UI kit pieces alone and drives them through the test rule. The OTP tests host the input
 * with its own state, copy every change into code and record each completion, then check
 * filtering, extraction from pasted text and uppercasing. The last test renders step labels for
 * three node positions.
 */
package me.didit.sdk.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.flow.NodePosition
import me.didit.sdk.ui.flow.stepWords
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UiKitComposeTest {
    @get:Rule
    val rule = createComposeRule()

    private val completed = mutableListOf<String>()
    /**
     * Copy of the latest value from onCodeChange, which the assertions read outside composition.
     */
    private var code = ""

    private fun showOtp(alphanumeric: Boolean = false) = rule.setContent {
        // Holds the value shown in the input; onCodeChange updates it together with the test's
        // copy.
        var value by remember { mutableStateOf("") }
        OTPCodeInput(
            code = value,
            onCodeChange = { value = it; code = it },
            codeLength = 6,
            alphanumeric = alphanumeric,
            onCodeComplete = { completed += it },
        )
    }

    @Test
    fun otpInputKeepsDigitsOnlyAndCompletesOnce() {
        showOtp()
        // Letters and the dash are dropped, so 1a2-b3 leaves 123. That is three of six digits, so
        // there is no completion yet.
        rule.onNodeWithTag(OTP_CODE_FIELD_TAG).performTextInput("1a2-b3")
        rule.waitForIdle()
        assertEquals("123", code)
        assertEquals(emptyList<String>(), completed)
        // The second input appends to reach six digits, which completes exactly once.
        rule.onNodeWithTag(OTP_CODE_FIELD_TAG).performTextInput("456")
        rule.waitForIdle()
        assertEquals("123456", code)
        assertEquals(listOf("123456"), completed)
    }

    @Test
    fun otpInputTakesTheCodeOutOfAPastedMessage() {
        showOtp()
        // From a whole message, 987 and 654 are joined across the space to give 987654, and the 10
        // of "10 min" is not taken.
        rule.onNodeWithTag(OTP_CODE_FIELD_TAG).performTextReplacement("Your code is 987 654, valid 10 min")
        rule.waitForIdle()
        assertEquals("987654", code)
        assertEquals(listOf("987654"), completed)
    }

    @Test
    fun alphanumericOtpInputUppercasesAMixedCode() {
        showOtp(alphanumeric = true)
        // The mixed code ab12cd is picked out of the sentence and uppercased, while "use" and
        // "now" are left out.
        rule.onNodeWithTag(OTP_CODE_FIELD_TAG).performTextReplacement("use ab12cd now")
        rule.waitForIdle()
        assertEquals("AB12CD", code)
    }

    @Test
    fun stepWordCountsRepeatedNodesOnly() {
        rule.setContent {
            // A step shown once gets its plain name, a repeated one gets "2 of 3" wording, and AML
            // gets no label at all, rendered as null after the prefix.
            Text(stepWords(NodePosition(FeatureType.PHONE, 1, 1)).orEmpty())
            Text(stepWords(NodePosition(FeatureType.ID_VERIFICATION, 2, 3)).orEmpty())
            Text("aml:" + stepWords(NodePosition(FeatureType.AML, 1, 1)))
        }
        rule.onNodeWithText("Phone").assertExists()
        rule.onNodeWithText("Document 2 of 3").assertExists()
        rule.onNodeWithText("aml:null").assertExists()
    }
}
