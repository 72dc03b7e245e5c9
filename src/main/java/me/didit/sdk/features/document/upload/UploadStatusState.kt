package me.didit.sdk.features.document.upload

import me.didit.sdk.models.DocumentDataReviewExtracted
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * UI state for document upload feature.
 */
sealed class UploadStatusState {
    /**
     * Initial state - not started.
     */
    data object Idle : UploadStatusState()

    /**
     * Upload in progress.
     */
    data object Uploading : UploadStatusState()

    /**
     * Backend is processing.
     */
    data object Processing : UploadStatusState()

    /**
     * Success - response contains next step routing info.
     */
    data class Success(
        val response: NextStepResponse
    ) : UploadStatusState() {
        /**
         * Derived next step for navigation.
         */
        val nextStep: SessionCurrentStep get() = response.nextStepEnum
    }

    /**
     * Need the back side of the document.
     */
    data object NeedBack : UploadStatusState()

    /**
     * Data review required.
     */
    data class DataReview(
        val extracted: DocumentDataReviewExtracted,
        val error: String? = null,
        val isSubmitting: Boolean = false,
        val fieldErrors: Map<String, String> = emptyMap()
    ) : UploadStatusState()

    /**
     * Advanced to the next step.
     */
    data class Advanced(
        val nextStep: SessionCurrentStep
    ) : UploadStatusState()

    /**
     * Upload error.
     */
    data class Error(
        val message: String,
        val isRetryable: Boolean = true,
        /**
         * Error code, if any.
         */
        val code: String? = null,
        /**
         * Remaining attempts. null if unknown.
         */
        val attemptsRemaining: Int? = null
    ) : UploadStatusState()

    /**
     * Document type or country not allowed by verification settings.
     */
    data class DocumentNotAllowedError(
        val message: String,
        val documentType: String,
        val countryCode: String
    ) : UploadStatusState()

    /**
     * DataReview with isSubmitting set still reports false, so a review submission does not count
     * as loading here.
     */
    val isLoading: Boolean get() = this is Uploading || this is Processing

    /**
     * NeedBack counts as complete even though another capture follows. DataReview does not, until
     * it turns into Advanced or Success.
     */
    val isComplete: Boolean
        get() = this is Success || this is NeedBack || this is Advanced

    /**
     * Covers both error classes. A DataReview carrying an error message or field errors still
     * reports false, so review errors must be read from that state itself.
     */
    val isError: Boolean get() = this is Error || this is DocumentNotAllowedError
}
