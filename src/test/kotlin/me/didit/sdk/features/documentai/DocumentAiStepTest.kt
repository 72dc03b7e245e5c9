/*
 * Drives a sandbox session through the Document AI step on screen and checks that the stub backend
 * stores the upload under the configured document key.
 */
package me.didit.sdk.features.documentai

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import me.didit.sdk.FlowDriver
import me.didit.sdk.TestBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentAiStepTest {
    private val backend = TestBackend.stub

    @get:Rule val rule = createEmptyComposeRule()
    private val flow = FlowDriver(rule)

    @After
    fun finish() = flow.finish()

    @Test
    fun theListedDocumentIsUploadedAndTheFlowMovesOn() {
        // One document, keyed invoice and titled Invoice, is configured, and AML comes after the
        // step; the button clicked below carries that title.
        val token = backend.addSession(listOf("DOCUMENT_AI", "AML"), sandbox = true, settings = mapOf(
            "document_ai_documents" to listOf(mapOf("document_key" to "invoice", "title" to "Invoice", "allowed_file_types" to listOf("pdf", "png", "jpg"))),
        ))
        flow.open(token)
        flow.click("Start without a scenario")
        flow.click("Add Invoice")
        flow.click("Sample invoice")
        flow.click("Send")
        flow.shows("You're verified")
        assertEquals(setOf("invoice"), backend.session(token)!!.documents.keys)
    }
}
