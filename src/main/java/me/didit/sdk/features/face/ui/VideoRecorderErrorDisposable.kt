/*
 * Compose disposable result that sets the video recorder's onStartError callback to null on
 * dispose, so the recorder stops holding that handler.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.DisposableEffectResult

import me.didit.sdk.core.ml.VideoSegmentRecorder

class VideoRecorderErrorDisposable(
    private val videoRecorder: VideoSegmentRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        videoRecorder.onStartError = null
    }
}
