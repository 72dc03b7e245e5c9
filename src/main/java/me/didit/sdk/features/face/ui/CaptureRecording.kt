package me.didit.sdk.features.face.ui

import java.io.File

internal interface CaptureRecording {
    /** Stops the recorder and returns the recorded segments. */
    fun stop(): List<File>

    /**
     * Removes the given segment files, such as those returned by stop().
     */
    fun discardSegments(files: List<File>)
}
