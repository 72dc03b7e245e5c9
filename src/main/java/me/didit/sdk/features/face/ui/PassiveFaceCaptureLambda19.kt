/*
 * Disposable-effect body object. When invoked with the effect scope, it passes the lifecycle
 * owner, detection manager, context, camera-issue flag and taken-frame state to
 * passiveFaceCaptureLambda19, and it returns the result that function builds.
 */
package me.didit.sdk.features.face.ui

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

import me.didit.sdk.features.face.detection.FaceDetectionManager

class PassiveFaceCaptureLambda19(
    private val lifecycleOwner: LifecycleOwner,
    private val detectionManager: FaceDetectionManager,
    private val context: Context,
    private val showCameraIssue: MutableState<Boolean>,
    private val takenFrame: MutableState<Bitmap?>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(p1: DisposableEffectScope): DisposableEffectResult {
        // The effect scope goes last, after the captured values. The returned result is the one
        // Compose disposes when the effect leaves composition.
        return passiveFaceCaptureLambda19(
            lifecycleOwner,
            detectionManager,
            context,
            showCameraIssue,
            takenFrame,
            p1
        )
    }
}
