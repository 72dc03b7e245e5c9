package me.didit.sdk.core.state

import android.graphics.Bitmap
import android.util.Log
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Cross-screen feature tracking for multi-document support.
 *
 * Counts completed features per tracking type and keeps the documents
 * added during the session.
 */
object FeatureTrackingState {
    
    private const val DOCUMENT = "document"
    
    /** Target pixel width for in-memory document photo thumbnails. */
    const val THUMBNAIL_WIDTH_PX = 192
    
    /**
     * Map of completed step types to their counts.
     */
    private val completedCounts = mutableMapOf<String, Int>()
    
    /**
     * The current document being captured. Consumed when incrementCompleted fires
     * for a document step.
     */
    private var capturedDocument: AddedDocument? = null
    
    /**
     * Documents added during this session.
     */
    var addedDocuments: List<AddedDocument> = emptyList()
        private set
    
    /**
     * Map application SessionStep to tracking type string.
     */
    fun getFeatureType(step: SessionCurrentStep): String {
        return when (step) {
            SessionCurrentStep.LIVENESS, SessionCurrentStep.FACE, SessionCurrentStep.FACE_MATCH -> "face"
            // Front and back both count under "document", so finishing both sides adds two to the
            // count and two entries to addedDocuments.
            SessionCurrentStep.OCR, SessionCurrentStep.OCR_BACK -> DOCUMENT
            SessionCurrentStep.AGE_ESTIMATION -> "ageEstimation"
            SessionCurrentStep.PHONE, SessionCurrentStep.PHONE_VERIFICATION -> "phone"
            SessionCurrentStep.EMAIL, SessionCurrentStep.EMAIL_VERIFICATION -> "email"
            SessionCurrentStep.PROOF_OF_ADDRESS -> "proofOfAddress"
            SessionCurrentStep.DOCUMENT_AI -> "documentAi"
            SessionCurrentStep.QUESTIONNAIRE -> "questionnaire"
            SessionCurrentStep.GEOLOCATION -> "location"
            SessionCurrentStep.BANK_VERIFICATION -> "bankVerification"
            SessionCurrentStep.SIGNATURE -> "signature"
            SessionCurrentStep.NFC -> "nfc"
            SessionCurrentStep.KYB_REGISTRY, SessionCurrentStep.KYB_COMPANY_AML -> "kybRegistry"
            SessionCurrentStep.KYB_DOCUMENTS -> "kybDocuments"
            SessionCurrentStep.KYB_KEY_PEOPLE -> "kybKeyPeople"
            // These steps share one "unknown" bucket, so their counts are pooled.
            SessionCurrentStep.AML,
            SessionCurrentStep.IP_ANALYSIS,
            SessionCurrentStep.DATABASE_VALIDATION,
            SessionCurrentStep.FINISHED,
            SessionCurrentStep.UNKNOWN -> "unknown"
        }
    }
    
    /**
     * Increment the completed count for a module type.
     */
    fun incrementCompleted(step: SessionCurrentStep) {
        val featureType = getFeatureType(step)
        
        // Increment completed count
        completedCounts[featureType] = (completedCounts[featureType] ?: 0) + 1

        // Persist the captured document (or a placeholder) in the added documents list.
        if (featureType == DOCUMENT) {
            // Every document completion appends exactly one entry, even without a capture, so the
            // list grows in step with the "document" count.
            addedDocuments = addedDocuments + (capturedDocument ?: AddedDocument(null, null))
            // Cleared so the next document does not inherit this one's type or thumbnail through
            // the merge in documentCaptured.
            capturedDocument = null
        }
        
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[FeatureTracking] Completed $featureType: count=${completedCounts[featureType]}")
        }
    }
    
    /**
     * Store the currently captured document, keeping previously captured values
     * for any argument that is null.
     */
    fun documentCaptured(type: DocumentType?, front: Bitmap?) {
        val thumbnail = if (front == null) {
            null
        } else {
            // Integer math keeps the aspect ratio: a 1000x600 front gives 600 * 192 / 1000 = 115.
            // The width floor avoids division by zero, and the height floor keeps
            // createScaledBitmap from rejecting a zero height (4000x10 gives 0, raised to 1).
            val scaledHeight = (front.height * THUMBNAIL_WIDTH_PX / front.width.coerceAtLeast(1)).coerceAtLeast(1)
            Bitmap.createScaledBitmap(front, THUMBNAIL_WIDTH_PX, scaledHeight, true)
        }
        // Merging lets a later capture that passes null keep the earlier type or thumbnail.
        capturedDocument = AddedDocument(
            type = type ?: capturedDocument?.type,
            front = thumbnail ?: capturedDocument?.front,
        )
    }
    
    /**
     * Get the completed count for a module type.
     */
    fun getCompletedCount(step: SessionCurrentStep): Int {
        val featureType = getFeatureType(step)
        // Types never completed read as zero.
        return completedCounts[featureType] ?: 0
    }
    
    /**
     * Reset all tracking state.
     */
    fun reset() {
        completedCounts.clear()
        capturedDocument = null
        addedDocuments = emptyList()
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[FeatureTracking] Reset all tracking state")
        }
    }
}
