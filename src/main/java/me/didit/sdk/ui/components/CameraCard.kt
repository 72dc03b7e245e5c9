package me.didit.sdk.ui.components

/**
 * States of the camera card.
 */
public enum class CameraCard {
    /**
     * Declaration order sets each constant's ordinal; reordering changes those values.
     */
    ACCESS_NEEDED,
    NO_CAMERA,
    BUSY,
}
