package me.didit.sdk.features.face.models

/**
 * Semantic state of the user's framing on the camera view.
 *
 * Mapping note: [FaceInstruction.HOLD_ON] maps to [CAPTURING].
 */
enum class FaceFramingState {
    /**
     * Each state covers one or more instructions. Only HOLD_ON reaches CAPTURING.
     */
    SEARCHING,
    ADJUST,
    CAPTURING,
    SUCCESS,
}
