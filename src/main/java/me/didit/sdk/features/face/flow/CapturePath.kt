package me.didit.sdk.features.face.flow

import me.didit.sdk.features.face.detection.FaceDetectorEngine

/**
 * Which path a capture runs: AUTO when a face detector engine is
 * available, MANUAL otherwise.
 */
internal enum class CapturePath {
    AUTO,
    MANUAL,
    ;

    companion object {
        /**
         * Only whether an engine is present decides the path.
         */
        fun of(engine: FaceDetectorEngine?): CapturePath =
            if (engine != null) AUTO else MANUAL
    }
}
