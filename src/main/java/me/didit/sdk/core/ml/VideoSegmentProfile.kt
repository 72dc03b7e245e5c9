/*
 * Holds two video segment flags, both false by default.
 */
package me.didit.sdk.core.ml

data class VideoSegmentProfile(
    val exactFrameSize: Boolean = false,
    val stopOnStartFailure: Boolean = false
) {
    companion object {
        val DEFAULT = VideoSegmentProfile()
        /**
         * FACE turns both flags on.
         */
        val FACE = VideoSegmentProfile(exactFrameSize = true, stopOnStartFailure = true)
    }
}
