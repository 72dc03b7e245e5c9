package me.didit.sdk.models.session

/** How a document image may be captured; [value] is the API string. */
enum class ImageCaptureMethod(val value: String) {
    CAMERA_SCAN("CAMERA_SCAN"),
    UPLOAD("UPLOAD");

    companion object {
        /**
         * Parses `image_capture_methods_allowed`, dropping unknown names (case is ignored). A
         * missing list allows camera scan only.
         */
        fun fromList(values: List<String>?): List<ImageCaptureMethod> =
            values?.mapNotNull { v -> entries.firstOrNull { it.value.equals(v, ignoreCase = true) } }
                ?: listOf(CAMERA_SCAN)
    }
}
