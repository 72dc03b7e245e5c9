/*
 * Maps a capture side, plus an optional document type, to Android string resource IDs for the
 * camera screen's title, instruction, manual hint and live detection hint. A BACK side with a
 * PASSPORT type counts as a passport page and gets its own strings, and the title and instruction
 * check this before the plain side check.
 */
package me.didit.sdk.features.document.ui

import me.didit.sdk.R
import me.didit.sdk.core.ml.InstructionMessage
import me.didit.sdk.models.DocumentType

enum class DocumentCaptureSide {
    FRONT,
    BACK;

    fun titleResId(documentType: DocumentType?): Int = when {
        isPassportPage(documentType) -> R.string.didit_document_camera_passport_back_title
        this == FRONT -> R.string.didit_doc_capture_front_title
        else -> R.string.didit_doc_camera_back_title
    }

    fun instructionResId(documentType: DocumentType?): Int = when {
        isPassportPage(documentType) -> R.string.didit_document_camera_passport_back_instruction
        this == FRONT -> R.string.didit_document_camera_front_instruction
        else -> R.string.didit_document_camera_back_instruction
    }

    fun manualInstructionResId(documentType: DocumentType?): Int = when {
        // Unlike isPassportPage, this checks PASSPORT on either side, so FRONT with PASSPORT also
        // gets the passport manual hint.
        documentType == DocumentType.PASSPORT -> R.string.didit_doc_hint_fit_passport_manual
        this == FRONT -> R.string.didit_doc_hint_fit_card_manual
        else -> R.string.didit_doc_hint_back_manual
    }

    fun detectionInstructionResId(
        instruction: InstructionMessage,
        documentType: DocumentType?
    ): Int = when (instruction) {
        InstructionMessage.PLACE_DOCUMENT -> if (documentType == DocumentType.PASSPORT) {
            R.string.didit_doc_hint_fit_passport
        } else {
            R.string.didit_doc_hint_fit_card
        }

        // For a passport page, this reuses the static instruction string so the live hint matches
        // it; other back sides get the generic back hint.
        InstructionMessage.PLACE_DOCUMENT_BACK -> if (isPassportPage(documentType)) {
            instructionResId(documentType)
        } else {
            R.string.didit_doc_hint_back
        }

        // Quality hints ignore side and type; any other message falls back to the message's own
        // stringResId.
        InstructionMessage.GLARE -> R.string.didit_doc_hint_glare
        InstructionMessage.BLURRY -> R.string.didit_doc_hint_blurry
        InstructionMessage.TOO_DARK -> R.string.didit_doc_hint_too_dark
        InstructionMessage.TOO_BRIGHT -> R.string.didit_doc_hint_too_bright
        else -> instruction.stringResId
    }

    /**
     * A null or non-passport type gives false, so both sides then use the generic card strings.
     */
    private fun isPassportPage(documentType: DocumentType?): Boolean =
        this == BACK && documentType == DocumentType.PASSPORT
}
