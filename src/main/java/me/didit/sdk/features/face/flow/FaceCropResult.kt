package me.didit.sdk.features.face.flow

/**
 * Result of cropping the face out of the capture. [NO_FACE] sends the
 * `no_face` event and asks for a retake.
 */
internal enum class FaceCropResult(val value: String) {
    CROPPED("cropped"),
    /**
     * Checked before pose and quality, so a faceless still is never scored.
     */
    NO_FACE("no_face"),
}
