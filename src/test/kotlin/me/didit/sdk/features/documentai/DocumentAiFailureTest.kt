/*
 * Checks how a Document AI rejection body maps to a failure. A rejection with tries left keeps its
 * kind, missing fields and count. One with none left ends the step and names the step that
 * follows. A flat code or detail counts only when it is a known rejection code.
 */
package me.didit.sdk.features.documentai

import com.google.gson.Gson
import me.didit.sdk.models.session.DocumentAiRejectedResponse
import me.didit.sdk.models.session.SessionCurrentStep
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DocumentAiFailureTest {
    /**
     * Each case is raw JSON run through Gson into the response model and then through
     * DocumentAiFailure.from, so field names such as retries_left and missing_fields are checked
     * too.
     */
    private fun failure(body: String) = DocumentAiFailure.from(Gson().fromJson(body, DocumentAiRejectedResponse::class.java))

    @Test
    fun aRejectionNamesTheMissingFieldsWhileTriesAreLeftAndEndsWhenNoneAre() {
        assertEquals(
            DocumentAiFailure.Rejected(DocumentAiRejectionKind.MISSING_FIELDS, listOf("Total", "Date"), triesLeft = 2),
            failure("""{"rejection": {"reasons": ["DOCUMENT_AI_MISSING_REQUIRED_FIELDS"], "missing_fields": ["Total", "Date"], "retries_left": 2}}"""),
        )
        // With retries_left at 0 the reasons no longer matter, and next_step becomes the failure's
        // step.
        assertEquals(
            DocumentAiFailure.NoTriesLeft(SessionCurrentStep.AML),
            failure("""{"next_step": "AML", "rejection": {"reasons": ["DOCUMENT_AI_MISSING_REQUIRED_FIELDS"], "retries_left": 0}}"""),
        )
        // The first matching reason decides the kind.
        assertEquals(
            DocumentAiRejectionKind.UNREADABLE,
            (failure("""{"rejection": {"reasons": ["DOCUMENT_AI_NAME_MISMATCH", "DOCUMENT_AI_UNREADABLE_DOCUMENT"]}}""") as DocumentAiFailure.Rejected).kind,
        )
    }

    @Test
    fun aFlatCodeCountsOnlyWhenItIsARejectionCode() {
        assertEquals(DocumentAiFailure.Rejected(DocumentAiRejectionKind.FILE_TYPE), failure("""{"code": "DOCUMENT_AI_UNSUPPORTED_FILE"}"""))
        // With no next_step, the exhausted-attempts detail names DOCUMENT_AI itself as the step.
        assertEquals(DocumentAiFailure.NoTriesLeft(SessionCurrentStep.DOCUMENT_AI), failure("""{"detail": "DOCUMENT_AI_MAX_ATTEMPTS_EXCEEDED"}"""))
        assertNull(failure("""{"detail": "Something else went wrong."}"""))
    }
}
