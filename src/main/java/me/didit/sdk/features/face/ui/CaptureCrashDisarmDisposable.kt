/*
 * Compose disposable result that calls disarmCurrentProcess on CaptureCrashMarker with the given
 * context when its effect is disposed.
 */
package me.didit.sdk.features.face.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import me.didit.sdk.core.utils.CaptureCrashMarker

class CaptureCrashDisarmDisposable(
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        CaptureCrashMarker.disarmCurrentProcess(context)
    }
}
