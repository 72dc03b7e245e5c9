/*
 * Enumerates the two document sides and maps each to its upload-title and take-photo string
 * resources through exhaustive when expressions.
 */
package me.didit.sdk.features.document.ui

import me.didit.sdk.R

enum class DocumentUploadSide {
    FRONT,
    BACK;

    /**
     * This is a getter, not a stored field, so each read re-evaluates the when.
     */
    val titleResId: Int
        get() = when (this) {
            DocumentUploadSide.FRONT -> R.string.didit_document_upload_front_title
            DocumentUploadSide.BACK  -> R.string.didit_document_upload_back_title
        }

    val takePhotoResId: Int
        get() = when (this) {
            DocumentUploadSide.FRONT -> R.string.didit_document_take_photo_front
            DocumentUploadSide.BACK  -> R.string.didit_document_take_photo_back
        }
}
