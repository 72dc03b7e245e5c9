/*
 * Drives the electronic signature step. Each session holds one two-page document with a signature
 * field, a text field and a date field. The tests adopt a typed signature, fill the fields, read
 * the document to its end, consent, and sign with the code found in TestBackend's inbox. Several
 * tests also call SignatureApi directly as the session's signer, to check that the server enforces
 * the same field rules and the same read and consent requirements. testPdf builds the document,
 * and its SHA-256 names that document in those API calls.
 */
package me.didit.sdk.features.signature

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import kotlinx.coroutines.runBlocking
import me.didit.sdk.FlowDriver
import me.didit.sdk.TestBackend
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.features.signature.ui.CODE_TAG
import me.didit.sdk.features.signature.ui.VIEWER_TAG
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The PDF renderer shadows let the viewer open testPdf's pages under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInPdfRenderer::class, StandInPdfRenderer.Page::class])
class SignatureStepTest {
    private val backend = TestBackend.stub

    @get:Rule val rule = createEmptyComposeRule()
    private val flow = FlowDriver(rule)

    @After
    fun finish() = flow.finish()

    private val pdf = testPdf(pages = 2)
    /**
     * The hash is taken over the ISO-8859-1 bytes of the PDF text, one byte per character. This is
     * the same encoding the tests use wherever the PDF becomes bytes.
     */
    private val sha = SignatureApi.sha256(pdf.toByteArray(Charsets.ISO_8859_1))

    /**
     * The signature sits on page 1. City is required and must have at least two characters
     * matching letters-and-spaces. Start is optional but has a min and max date.
     */
    private val fields = listOf(
        mapOf("id" to "sig", "type" to "signature", "page" to 1, "x" to 0.1, "y" to 0.8, "width" to 0.3, "height" to 0.05, "position" to 0),
        mapOf("id" to "city", "type" to "text", "label" to "City", "required" to true, "position" to 1,
            "validation" to mapOf("min_length" to 2, "pattern" to "[A-Za-z ]+")),
        mapOf("id" to "start", "type" to "date", "label" to "Start date", "required" to false, "position" to 2,
            "validation" to mapOf("min" to "2026-01-01", "max" to "2026-12-31")),
    )

    /** A session whose document must be read to its end before consent (the default rule). */
    private fun session(fields: List<Map<String, Any?>> = this.fields) =
        backend.addSession(listOf("SIGNATURE", "AML"), sandbox = true, settings = mapOf(
            "signature_config" to mapOf("level" to "aes", "signer_name" to "Ana Lopez"),
            "signature_documents" to listOf(mapOf("id" to "doc-1", "title" to "Service agreement", "pages" to 2, "pdf" to pdf, "fields" to fields)),
        ))

    /** Scrolls the viewer, once its pages show, through both pages to the end of the last. */
    private fun readToTheEnd() {
        // The viewer appears asynchronously, so the poll waits for its tagged node before
        // scrolling.
        flow.until { rule.onAllNodesWithTag(VIEWER_TAG).fetchSemanticsNodes().isNotEmpty() }
        // Scrolling to index 1 brings the second page in, and the swipe reaches its end. The
        // consent test shows that this is what enables the consent box.
        rule.onNodeWithTag(VIEWER_TAG).performScrollToIndex(1).performTouchInput { swipeUp() }
        rule.waitForIdle()
    }

    /**
     * Opens the session, skips the sandbox scenario choice, and moves from the intro to the review
     * screen.
     */
    private fun openReview(token: String) {
        flow.open(token)
        flow.click("Start without a scenario")
        flow.shows("Sign your documents")
        flow.click("Review documents")
    }

    /** Adopts the typed signature offered for the signer's name and places it on the signature field. */
    private fun adoptTypedSignature() {
        flow.shows("Signature on page 1")
        flow.click("Adopt and sign")
        // The first click opens adoption, which adds a second Adopt and sign node. The last such
        // node is the one that confirms, and it is clicked through its semantics action.
        flow.until { rule.onAllNodesWithText("Adopt and sign").fetchSemanticsNodes().size > 1 }
        rule.onAllNodesWithText("Adopt and sign").onLast().performSemanticsAction(SemanticsActions.OnClick)
        // Once City shows, the signature has been placed and the editor has moved on to the text
        // field.
        flow.shows("City")
    }

    /**
     * Reading to the end has to come before ticking consent. Sign then leads to the final
     * agreement, and Send code and sign leads to the code entry.
     */
    private fun consentAndSendCode() {
        readToTheEnd()
        flow.shows("I have read the document and agree to sign it electronically.")
        flow.click("I have read the document and agree to sign it electronically.")
        flow.click("Sign")
        flow.shows("Ready to sign")
        flow.click("I agree to sign these documents with an advanced electronic signature.")
        flow.click("Send code and sign")
        flow.shows("Enter your signing code")
    }

    /**
     * The code box is cleared first so that a retry does not append to an earlier code.
     */
    private fun enterCode(code: String) {
        rule.onNodeWithTag(CODE_TAG).performTextClearance()
        rule.onNodeWithTag(CODE_TAG).performTextInput(code)
        flow.click("Sign 1 document")
    }

    @Test
    fun aTypedSignatureAndTheFieldsAreSignedWithTheCodeAndTheFlowMovesOn() {
        val token = session()
        openReview(token)
        adoptTypedSignature()
        rule.onNodeWithTag("signature-field-editor").performTextInput("Madrid")
        flow.click("Next")
        consentAndSendCode()
        // The inbox holds the code sent for this session.
        enterCode(backend.inbox(token)!!)
        flow.shows("Documents signed")
        flow.click("Continue")
        flow.shows("You're verified")
        // The status call reads back the receipt, which this test expects to be the Attempt
        // variant.
        val receipt = runBlocking { SignatureApi.status(SignatureTransport.Signer(token)).getOrThrow() } as SignatureAnswer.Attempt
        val fields = receipt.receipt.documents.single().fields.associateBy { it.id }
        assertTrue(fields.getValue("sig").filled)
        assertEquals("Madrid", fields.getValue("city").text)
        assertNotNull(receipt.receipt.signedAtMillis)
    }

    @Test
    fun fieldsAreCheckedByTheirRulesHereAndOnTheServer() {
        val token = session()
        openReview(token)
        adoptTypedSignature()
        val editor = rule.onNodeWithTag("signature-field-editor")
        // One character breaks min_length at once. After clearing, Next shows the required error.
        // Madrid 1 contains a digit, which the pattern refuses.
        editor.performTextInput("M")
        flow.shows("Enter at least 2 characters.")
        editor.performTextClearance()
        flow.click("Next")
        flow.shows("This field is required.")
        editor.performTextInput("Madrid 1")
        flow.click("Next")
        flow.shows("This doesn't match the expected format.")

        // The server checks the same rules, dates against their range, and required fields on sign.
        val signer = SignatureTransport.Signer(token)
        runBlocking {
            // A local description of the start field, which SignatureFields.invalid needs in order
            // to classify the server's error.
            val start = SignatureFormField("start", SignatureFieldType.DATE, 0, SignatureFieldBox(0f, 0f, 0f, 0f), false, "Start date")
            // saveFields refuses a date past the field's max, and SignatureFields.invalid maps
            // that error to DATE_RANGE.
            val late = SignatureApi.saveFields(signer, "doc-1", sha, listOf("start" to SignatureFieldValue.Text("2027-03-01"))).exceptionOrNull()!!
            assertEquals(SignatureFieldProblem.DATE_RANGE, SignatureFields.invalid(late, start, "2027-03-01"))
            // A full consent is recorded so that sendCode gets past the consent check and reaches
            // the field check, which finds the required city empty.
            SignatureApi.consent(signer, "doc-1", sha, readToEnd = true, consent = true).getOrThrow()
            val early = SignatureApi.sendCode(signer, fields = true, timeZone = "UTC").exceptionOrNull()!!
            assertEquals(listOf("city"), SignatureFields.missing(early))
        }
    }

    @Test
    fun theDocumentMustBeReadAndAgreedToBeforeItIsSigned() {
        val token = session(fields = emptyList())
        openReview(token)
        // Consent waits until the last page has been read to its end.
        val consent = "I have read the document and agree to sign it electronically."
        flow.shows(consent)
        // Before reading, both consent and Sign are disabled. After reading, ticking consent
        // enables Sign.
        rule.onNodeWithText(consent).assertIsNotEnabled()
        rule.onNodeWithText("Sign").assertIsNotEnabled()
        readToTheEnd()
        flow.click(consent)
        rule.onNodeWithText("Sign").assertIsEnabled()
        val signer = SignatureTransport.Signer(token)
        runBlocking {
            // The server refuses consent without read-to-end, and consent set to false, each with
            // its own error code. sendCode before any consent is refused as well, and succeeds
            // once a full consent is recorded.
            val unread = SignatureApi.consent(signer, "doc-1", sha, readToEnd = false, consent = true).exceptionOrNull()
            assertEquals("signature_read_required", (unread as ApiException).errorCode)
            val refused = SignatureApi.consent(signer, "doc-1", sha, readToEnd = true, consent = false).exceptionOrNull()
            assertEquals("signature_consent_required", (refused as ApiException).errorCode)
            val noConsent = SignatureApi.sendCode(signer, fields = false, timeZone = "UTC").exceptionOrNull()
            assertEquals("signature_consent_required", (noConsent as ApiException).errorCode)
            SignatureApi.consent(signer, "doc-1", sha, readToEnd = true, consent = true).getOrThrow()
            assertTrue(SignatureApi.sendCode(signer, fields = false, timeZone = "UTC").isSuccess)
        }
    }

    @Test
    fun aWrongCodeCostsATryAndTheRightOneStillSigns() {
        val token = session(fields = emptyList())
        openReview(token)
        consentAndSendCode()
        val code = backend.inbox(token)!!
        // The code entered is always different from the real one. The wrong try leaves two tries,
        // and the right code still signs.
        enterCode(if (code == "000000") "111111" else "000000")
        flow.shows("Wrong code. 2 tries left.")
        enterCode(code)
        flow.shows("Documents signed")
    }

    @Test
    fun aDeclinedSignatureCanBeReopenedOrEndTheSession() {
        val token = session(fields = emptyList())
        openReview(token)
        // Declining offers Review again, which returns to the start. Declining a second time and
        // continuing ends the session as Declined.
        flow.click("Decline")
        flow.shows("You declined to sign")
        flow.click("Review again")
        flow.shows("Sign your documents")
        flow.click("Review documents")
        flow.click("Decline")
        flow.click("Continue")
        // The backend status may change only after the UI does, so it is polled before the
        // assertion.
        flow.until { backend.session(token)!!.status == "Declined" }
        assertEquals("Declined", backend.session(token)!!.status)
    }
}

/** A PDF of [pages] A4 pages with its cross-reference table. */
internal fun testPdf(pages: Int): String {
    // Object 1 is the catalog and object 2 the page tree, whose Kids list objects 3 to 2 + pages;
    // after that comes one A4 page (595 by 842 points) for each page. With pages = 2 the tree
    // reads Kids [3 0 R 4 0 R] /Count 2.
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [${(3 until 3 + pages).joinToString(" ") { "$it 0 R" }}] /Count $pages >>",
    ) + List(pages) { "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >>" }
    val out = StringBuilder("%PDF-1.4\n")
    // Each object's offset is the builder length just before that object is appended. The offsets
    // count characters, and with ISO-8859-1 each character is one byte, so they match the byte
    // positions.
    val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
    val xref = out.length
    // The xref starts with the free entry for object 0, so its size is the object count + 1: two
    // pages give four objects and a size of 5. Each offset is written as ten zero-padded digits.
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    // startxref points at the xref offset, which was recorded before the table was written.
    return out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n").toString()
}
