/*
 * Wraps faceIntroAction as a no-argument function object. Each invoke passes the captured
 * launcher, context, permission state, both Boolean states and coordinator through unchanged, and
 * returns whatever faceIntroAction returns.
 */
package me.didit.sdk.features.face.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import me.didit.sdk.features.face.FaceCoordinator

private class FaceIntroScreenLambda13(
  private val launcher: ManagedActivityResultLauncher<String, Boolean>,
  private val context: Context,
  private val state: MutableState<PermissionState>,
  private val flagState: MutableState<Boolean>,
  private val coordinator: FaceCoordinator,
  private val extraState: MutableState<Boolean>,
) : Function0<Any?> {
  public override operator fun invoke(): Any? = faceIntroAction(launcher, context, state,
      flagState, coordinator, extraState)
}
