/*
 * Creates a CameraZoomController bound to a Compose composition and keeps it matched to the
 * camera. One controller is kept per CameraManager and receives the application context and the
 * composition's coroutine scope. It calls syncFromCamera once at start, again after the first
 * frame once a zoom state is reported, and on every lifecycle resume.
 */
package me.didit.sdk.features.document.camera

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.SystemClock
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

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

/**
 * The zoom levels the bound camera can reach, the active one, and the snapshot held over the
 * preview while a zoom change settles.
 */
class CameraZoomController(
    private val appContext: Context,
    private val cameraManager: CameraManager,
    private val scope: CoroutineScope,
) {
    /** Selectable multipliers; empty while fewer than [MIN_SELECTABLE_ZOOM_LEVELS] fit the camera. */
    var zoomLevels by mutableStateOf<List<Double>>(emptyList())
        private set
    var activeZoomLevel by mutableStateOf<Double?>(null)
        private set
    var zoomSnapshot by mutableStateOf<ZoomSnapshot?>(null)
        private set

    private var transition: Job? = null

    /** Reads the camera's zoom range and ratio; with no zoom state yet, nothing is selectable. */
    fun syncFromCamera() {
        val state = cameraManager.zoomState.value
        if (state == null) {
            zoomLevels = emptyList()
            activeZoomLevel = null
            return
        }
        val levels = ZOOM_MULTIPLIER_CANDIDATES.filter {
            it >= state.minZoomRatio - ZOOM_RANGE_TOLERANCE && it <= state.maxZoomRatio + ZOOM_RANGE_TOLERANCE
        }
        zoomLevels = if (levels.size >= MIN_SELECTABLE_ZOOM_LEVELS) levels else emptyList()
        activeZoomLevel = zoomLevels.minByOrNull { abs(it - state.zoomRatio) }
    }

    /**
     * Zooms to [level] behind a snapshot of the current preview, shown for at least
     * [SNAPSHOT_MIN_HOLD_MS] and until the camera has applied the ratio, then faded out.
     */
    fun setZoomLevel(level: Double) {
        if (level == activeZoomLevel || level !in zoomLevels) return
        val frame = captureTransitionSnapshot()
        activeZoomLevel = level
        transition?.cancel()
        zoomSnapshot = frame?.let { ZoomSnapshot(it, isVisible = true) }
        val shownAt = SystemClock.uptimeMillis()
        transition = scope.launch {
            suspendCancellableCoroutine { cont ->
                cameraManager.setZoomRatio(level.toFloat()) { if (cont.isActive) cont.resume(Unit) }
            }
            delay(SNAPSHOT_MIN_HOLD_MS - (SystemClock.uptimeMillis() - shownAt))
            zoomSnapshot = zoomSnapshot?.copy(isVisible = false)
            delay(SNAPSHOT_FADE_MS.toLong())
            zoomSnapshot = null
        }
    }

    /**
     * The current preview frame, at most [SNAPSHOT_MAX_WIDTH_PX] wide; blurred here before
     * Android 12, where the overlay's blur modifier has no effect. Null before a frame renders.
     */
    fun captureTransitionSnapshot(): Bitmap? {
        val frame = cameraManager.capturePreviewBitmap() ?: return null
        val scaled = if (frame.width > SNAPSHOT_MAX_WIDTH_PX) {
            Bitmap.createScaledBitmap(frame, SNAPSHOT_MAX_WIDTH_PX, frame.height * SNAPSHOT_MAX_WIDTH_PX / frame.width, true)
        } else {
            frame
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) scaled else legacyBlur(scaled)
    }

    @Suppress("DEPRECATION")
    private fun legacyBlur(bitmap: Bitmap): Bitmap {
        val out = bitmap.copy(Bitmap.Config.ARGB_8888, true)
        val rs = RenderScript.create(appContext)
        try {
            val input = Allocation.createFromBitmap(rs, out)
            val output = Allocation.createTyped(rs, input.type)
            ScriptIntrinsicBlur.create(rs, Element.U8_4(rs)).apply {
                setRadius(LEGACY_SNAPSHOT_BLUR_RADIUS)
                setInput(input)
                forEach(output)
            }
            output.copyTo(out)
        } finally {
            rs.destroy()
        }
        return out
    }
}
