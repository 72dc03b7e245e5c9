package me.didit.sdk.core.ml

/** Where document auto-detection stands for the current frame. */
sealed class DetectionState {
    data object Loading : DetectionState()
    data object Ready : DetectionState()
    data object NoDocument : DetectionState()

    /** A document is seen but not yet in position; [closeness] runs from 0 to 1. */
    data class Detected(val closeness: Float) : DetectionState()
    data object Aligned : DetectionState()
    data object Scanning : DetectionState()
    data object Captured : DetectionState()

    /** Auto-detection is unavailable; [fallbackToManual] offers the manual shutter instead. */
    data class Error(val fallbackToManual: Boolean) : DetectionState()
}
