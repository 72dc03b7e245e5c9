/*
 * Models the stages of a face upload as a sealed hierarchy, so a when over it can be exhaustive.
 * It covers idle, arrival check, consent, uploading and processing, then ends in success carrying
 * the next-step response or an error with retry and attempt details.
 */
package me.didit.sdk.features.face.models

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

sealed class FaceUploadState {
    data object Idle : FaceUploadState()

    data class CheckingArrival(val isChecking: Boolean) : FaceUploadState()

    data object ConsentRequired : FaceUploadState()
    data object Uploading : FaceUploadState()
    data object Processing : FaceUploadState()
    data class Success(val response: NextStepResponse) : FaceUploadState() {
        val nextStep: SessionCurrentStep get() = response.nextStepEnum
    }
    /**
     * Failure state, with:
     *  - [title] (optional alert title),
     *  - [fatal] (whether the error is fatal),
     *  - [attemptsRemaining] (optional remaining attempt counter).
     */
    data class Error(
        val message: String,
        val canRetry: Boolean,
        val nextStep: SessionCurrentStep? = null,
        val title: String? = null,
        val fatal: Boolean = false,
        val attemptsRemaining: Int? = null
    ) : FaceUploadState()

    /**
     * Only Uploading, Processing and a CheckingArrival with isChecking true count as loading, so
     * CheckingArrival(false) is idle-like.
     */
    val isLoading: Boolean
        get() = this is Uploading || this is Processing ||
                (this is CheckingArrival && isChecking)
}
