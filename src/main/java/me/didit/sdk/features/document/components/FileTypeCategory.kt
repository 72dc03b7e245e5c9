package me.didit.sdk.features.document.components

import me.didit.sdk.R

/**
 * Kind of a picked upload file. [shouldShowIcon] makes upload cards show [iconResId]
 * instead of the image thumbnail.
 */
enum class FileTypeCategory(val iconResId: Int, val shouldShowIcon: Boolean) {
    IMAGE(R.drawable.didit_ic_file_image, false),
    PDF(R.drawable.didit_ic_file_pdf, true),
    TIFF(R.drawable.didit_ic_file_tiff, true);

    companion object {
        /**
         * Category from the MIME type or the file name's extension. Images other than TIFF
         * are [IMAGE]; anything else that is not a TIFF counts as a document ([PDF]).
         */
        fun from(mimeType: String?, fileName: String?): FileTypeCategory {
            val type = mimeType.orEmpty().lowercase()
            val ext = fileName.orEmpty().substringAfterLast('.', "").lowercase()
            return when {
                type == "image/tiff" || ext == "tif" || ext == "tiff" -> TIFF
                type == "application/pdf" || ext == "pdf" -> PDF
                type.startsWith("image/") -> IMAGE
                else -> PDF
            }
        }
    }
}
