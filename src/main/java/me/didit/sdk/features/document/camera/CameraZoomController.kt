/*
 * Creates a CameraZoomController bound to a Compose composition and keeps it matched to the
 * camera. One controller is kept per CameraManager and receives the application context and the
 * composition's coroutine scope. It calls syncFromCamera once at start, again after the first
 * frame once a zoom state is reported, and on every lifecycle resume.
 */
package me.didit.sdk.features.document.camera

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

internal val ZOOM_MULTIPLIER_CANDIDATES = listOf(0.5, 1.0, 2.0)

private const val ZOOM_RANGE_TOLERANCE = 0.001
private const val SNAPSHOT_MIN_HOLD_MS = 320L
private const val LEGACY_SNAPSHOT_BLUR_RADIUS = 25f
private const val SNAPSHOT_MAX_WIDTH_PX = 640
const val SNAPSHOT_FADE_MS = 200
const val MIN_SELECTABLE_ZOOM_LEVELS = 2

@Composable
fun rememberCameraZoomController(
    cameraManager: CameraManager,
): CameraZoomController {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on cameraManager, so a new manager yields a new controller while recompositions reuse
    // the old one.
    val controller = remember(cameraManager) {
        CameraZoomController(
            appContext = context.applicationContext,
            cameraManager = cameraManager,
            scope = scope,
        )
    }

    val firstFrame by cameraManager.isFirstFrameReceived.collectAsState()
    // Restarts whenever firstFrame changes, so before any frame it syncs at once and afterwards
    // syncs a second time.
    LaunchedEffect(controller, firstFrame) {
        // Once frames arrive, wait for the camera to report a zoom state before syncing.
        if (firstFrame) {
            cameraManager.zoomState.filterNotNull().first()
        }
        controller.syncFromCamera()
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, controller) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                controller.syncFromCamera()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer stops resume syncs once the effect leaves composition or its keys
        // change.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    return controller
}
