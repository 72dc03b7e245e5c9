package me.didit.sdk.features.signature

import me.didit.sdk.models.NextStepResponse

// What advancing off a signature step hands back: the PDF, or the response that advanced the flow.
sealed class SignatureFile {
    class Pdf(
        val bytes: ByteArray,
        /** SHA-256 of the PDF bytes. */
        val sha256: String
    ) : SignatureFile()

    /**
     * Carries the response when the step advanced without yielding a PDF.
     */
    data class StepAdvanced(val response: NextStepResponse) : SignatureFile()
}
