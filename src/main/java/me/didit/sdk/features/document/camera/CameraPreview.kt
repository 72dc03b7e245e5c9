/*
 * Shows a CameraX PreviewView in Compose and ties a CameraManager session to that view. The
 * session starts once the view has a nonzero size, either right away or after its first layout. It
 * is stopped when the effect is disposed, and changing the lifecycle owner, the manager or key
 * restarts it.
 */
package me.didit.sdk.features.document.camera

import androidx.camera.view.PreviewView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.doOnLayout

@Composable
fun CameraPreview(
    cameraManager: CameraManager,
    modifier: Modifier = Modifier,
    key: Any? = null,
    onError: (Exception) -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // remember keeps one PreviewView across recompositions, so AndroidView and the session use the
    // same view.
    val previewView = remember {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }

    DisposableEffect(lifecycleOwner, cameraManager, key) {
        // Prevents starting the session after the effect was disposed while waiting for layout.
        var isDisposed = false
        val setup = { cameraManager.setupAndStartSession(lifecycleOwner, previewView, onError) }
        // A zero width or height means the view has not been laid out yet, so setup waits for
        // doOnLayout.
        if (previewView.width > 0 && previewView.height > 0) {
            if (!isDisposed) setup()
        } else {
            previewView.doOnLayout { if (!isDisposed) setup() }
        }
        onDispose {
            isDisposed = true
            cameraManager.stopSession()
        }
    }

    AndroidView(
        factory = { previewView },
        modifier = modifier
    )
}
