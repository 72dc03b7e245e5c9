/*
 * Runs the proof-of-address step through its UI against TestBackend. One test uploads a two-page
 * PDF picked from a test content provider and compares the stored bytes with the picked ones. The
 * other forces the OCR upload to fail once, then retries with the sample bill. Both sessions allow
 * only a Spanish utility bill, which is why the step asks for that document straight away.
 */
package me.didit.sdk.features.poa

import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import me.didit.sdk.FlowDriver
import me.didit.sdk.TestBackend
import me.didit.sdk.features.document.DocumentStepTest
import me.didit.sdk.features.signature.StandInPdfRenderer
import me.didit.sdk.features.signature.testPdf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PoaStepTest {
    private val backend = TestBackend.stub

    @get:Rule val rule = createEmptyComposeRule()
    private val flow = FlowDriver(rule)

    @After
    fun finish() = flow.finish()

    /**
     * The PDF renderer shadows let the preview open testPdf's output and count its pages under
     * Robolectric.
     */
    @Test
    @Config(shadows = [StandInPdfRenderer::class, StandInPdfRenderer.Page::class])
    fun anAcceptedDocumentIsUploadedAndTheFlowMovesOn() {
        val token = backend.addSession(listOf("PROOF_OF_ADDRESS", "AML"), sandbox = true, settings = mapOf(
            "poa_documents_allowed" to mapOf("ESP" to mapOf("UTILITY_BILL" to mapOf("enabled" to true, "max_age_months" to 3))),
            "poa_languages_allowed" to mapOf("en" to 1),
        ))
        flow.open(token)
        flow.click("Start without a scenario")
        // The session accepts one kind of document, so the step asks for it directly.
        flow.shows("Upload your utility bill")
        // The user picks a two-page PDF from the device's files; it is previewed with its page count.
        val bill = testPdf(pages = 2).toByteArray(Charsets.ISO_8859_1)
        // The URI answered to the picker below uses the test.pdfs authority, so the provider is
        // registered before the picker is opened.
        Robolectric.setupContentProvider(DocumentStepTest.Files::class.java, "test.pdfs")
        flow.click("Choose a file")
        flow.answerPicker(Uri.parse("content://test.pdfs/bill.pdf"), bill)
        flow.shows("2 pages")
        flow.click("Send")
        flow.shows("You're verified")
        // The stored upload must equal the picked bytes one for one. Comparing them as lists
        // checks their content rather than array identity.
        assertEquals(bill.toList(), backend.session(token)!!.documents.getValue("proof_of_address").toList())
    }

    @Test
    fun aRefusedUploadShowsTheBackendsAnswerAndTheRetryGoesThrough() {
        val token = backend.addSession(listOf("PROOF_OF_ADDRESS", "AML"), sandbox = true, settings = mapOf(
            "poa_documents_allowed" to mapOf("ESP" to mapOf("UTILITY_BILL" to mapOf("enabled" to true))),
        ))
        flow.open(token)
        flow.click("Start without a scenario")
        // A single 400 is queued for the OCR path before sending. The first Send therefore fails,
        // and the second, after Upload another document, goes through.
        backend.failNext(1, 400, "/v2/poa/ocr/")
        flow.click("Sample utility bill")
        flow.click("Send")
        flow.shows("Failure forced by the stub.")
        // A refused upload stores no document.
        assertEquals(emptySet<String>(), backend.session(token)!!.documents.keys)
        flow.click("Upload another document")
        flow.click("Sample utility bill")
        flow.click("Send")
        flow.shows("You're verified")
    }
}
