/*
 * Parses a session-step body with Gson into SessionStepRaw and checks what the model helpers
 * derive from it: step, status, allowed documents, submission verdict and geolocation settings. A
 * second test pins the mapping of step names and the step flags. A third pins the rules by which a
 * last submission is matched to a key.
 */
package me.didit.sdk.models.session

import com.google.gson.Gson
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionStepRawTest {
    /**
     * Mixes enabled, unset and disabled document entries, a blank nonce and a field the model does
     * not declare, which must not stop parsing.
     */
    private val body = """
        {"session_id": "s-1", "current_step": "OCR_BACK", "status": "In Progress",
         "features": "OCR,OCR_BACK,LIVENESS,AML", "app_name": "Acme",
         "documents_allowed": {"ESP": {"P": {"enabled": true}, "ID": {}, "DL": {"enabled": false}}, "AND": {"DL": {"enabled": false}}},
         "last_submission": {"id": "key-1", "outcome": "processing", "status_code": 202},
         "geolocation": {"accuracy_mode": "approximate_allowed", "timeout_seconds": 5, "challenge": {"nonce": "  "}},
         "some_future_field": [1, 2]}
    """

    @Test
    fun parsesTheSessionStepBody() {
        val raw = Gson().fromJson(body, SessionStepRaw::class.java)
        assertEquals("s-1", raw.sessionId)
        assertEquals(SessionCurrentStep.OCR_BACK, SessionCurrentStep.from(raw.currentStep))
        assertEquals(SessionStatus.IN_PROGRESS, SessionStatus.fromJsonValue(raw.status))
        val allowed = DocumentsAllowed.from(raw.documentsAllowed)!!
        // ESP is listed because P and ID, an entry with no enabled flag, both count as enabled.
        // AND has only a disabled DL and is left out.
        assertEquals(listOf("ESP"), allowed.allowedCountryCodes())
        assertEquals(listOf(DocumentType.PASSPORT, DocumentType.ID_CARD), allowed.enabledDocuments("ESP"))
        // A second argument narrows the enabled documents to the given types.
        assertEquals(listOf(DocumentType.ID_CARD), allowed.enabledDocuments("ESP", listOf(DocumentType.ID_CARD)))
        assertEquals(SubmissionVerdict.PROCESSING, raw.lastSubmission.verdictFor("key-1"))
        val geolocation = raw.geolocation!!
        // approximate_allowed means precise location is not required, and 5 seconds become 5000
        // ms. The radius falls to 250 since the body gives none, and a blank nonce reads as null.
        assertFalse(geolocation.requiresPrecise)
        assertEquals(5_000L, geolocation.timeoutMs)
        assertEquals(250, geolocation.radiusM)
        assertNull(geolocation.nonce)
    }

    @Test
    fun stepNamesMapToStepsAndUnknownNamesToUnknown() {
        assertEquals(SessionCurrentStep.KYB_KEY_PEOPLE, SessionCurrentStep.from("KYB_KEY_PEOPLE"))
        // Names missing from the enum, and lowercase names, both map to UNKNOWN, so matching is
        // case-sensitive.
        assertEquals(SessionCurrentStep.UNKNOWN, SessionCurrentStep.from("HOLOGRAM_CHECK"))
        assertEquals(SessionCurrentStep.UNKNOWN, SessionCurrentStep.from("ocr"))
        assertTrue(SessionCurrentStep.AGE_ESTIMATION.isFaceStep())
        assertTrue(SessionCurrentStep.IP_ANALYSIS.isBackendOnly)
        assertFalse(SessionCurrentStep.FINISHED.isEventFeatureStep)
        // AML counts as pending backend analysis only while the status is in progress, not in
        // review and not with no status.
        assertTrue(SessionCurrentStep.AML.isPendingBackendAnalysis(SessionStatus.IN_PROGRESS))
        assertFalse(SessionCurrentStep.AML.isPendingBackendAnalysis(SessionStatus.IN_REVIEW))
        assertFalse(SessionCurrentStep.KYB_COMPANY_AML.isPendingBackendAnalysis(null))
    }

    @Test
    fun aSubmissionIsReconciledOnlyAgainstItsOwnKey() {
        // Builds a submission with only an id and an outcome, and reconciles it against the key k.
        fun verdict(id: String?, outcome: String?) = LastSubmission(id = id, outcome = outcome).verdictFor("k")
        // No submission, or one with another key, is UNKNOWN even when accepted. For key k, failed
        // means not received, rejected means answered, and an unknown outcome is UNKNOWN.
        assertEquals(SubmissionVerdict.UNKNOWN, (null as LastSubmission?).verdictFor("k"))
        assertEquals(SubmissionVerdict.UNKNOWN, verdict("other", "accepted"))
        assertEquals(SubmissionVerdict.NOT_RECEIVED, verdict("k", "failed"))
        assertEquals(SubmissionVerdict.ANSWERED, verdict("k", "rejected"))
        assertEquals(SubmissionVerdict.UNKNOWN, verdict("k", "exploded"))
    }
}
