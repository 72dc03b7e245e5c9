package me.didit.sdk.features.face.ui

import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.face.FacePassiveEvents

/**
 * Camera readiness/recovery for `PassiveFaceCaptureScreen`, kept as a plain
 * class so the state machine is plain JVM code.
 *
 * It owns the two timed safety nets (a stall watchdog armed while the camera
 * is spinning, and a per-attempt playback budget), the fixed retry budget,
 * and the permission-wait diagnostic. It never touches the clock directly:
 * timeouts arrive as coroutines on [scope], the clock is injectable, and
 * camera operations are requested through [Actions].
 */
internal class PassiveCameraLifecycle(
    private val scope: CoroutineScope,
    /** Whether to check for a front-facing camera and log its absence. */
    private val prefersFrontCamera: Boolean,
    private val actions: Actions,
    private val now: () -> Long = SystemClock::elapsedRealtime,
) {
    /** Which start mode the current attempt runs in. */
    private enum class Start { DETECTION, MANUAL }

    interface Actions {
        /** The camera's current devices. */
        suspend fun cameras(): List<CameraOption>
        /** Restarts the camera. */
        fun restartCamera()
        /** Shows (or clears) the retry card. */
        fun showRetryCard(show: Boolean)
        /** Every playback attempt timed out. */
        fun timeOut()
    }

    private var stallWatchdog: Job? = null
    private var playbackBudget: Job? = null
    private var permissionWatchdog: Job? = null

    private var start = Start.DETECTION
    private var manualAttempts = 0
    private var armedAt = 0L
    private var isPainted = false
    private var hasReportedPermissionDenial = false
    private var hasReportedPermissionPending = false

    /** The liveness section has taken over: arm the stall watchdog and the first playback budget. */
    fun onMount() {
        // Cancels jobs left from an earlier mount before new ones are armed, so a remount never
        // leaves two watchdogs running.
        stop()
        isPainted = false
        start = Start.DETECTION
        manualAttempts = 0
        armedAt = now()
        stallWatchdog =
            scope.launch {
                delay(CAMERA_STALL_TIMEOUT_MS)
                onStall()
            }
        armPlaybackBudget()
    }

    /**
     * Detection has settled: [available] is settled worker availability, and
     * a non-null [failure] means the detector failed.
     */
    suspend fun onDetectionSettled(
        available: Boolean,
        failure: String?,
    ) {
        // A failure only logs; switching to manual depends on available alone.
        failure?.let {
            FacePassiveEvents.cameraError("WORKER_SERVICE_EXCEPTION", it)
            FacePassiveEvents.cameraError(
                "WORKER_SERVICE_ERROR",
                "[PassiveFaceCaptureScreen] detector has an error after initialization; " +
                    "falling back to manual capture",
            )
        }
        // The next playback timeout then counts toward the manual retry budget instead of falling
        // back from detection.
        if (!available) start = Start.MANUAL
        reportDevices(available)
    }

    /** The preview delivered its first frame: the liveness camera is live, disarm every watchdog. */
    fun onFirstFrame() {
        isPainted = true
        stop()
        actions.showRetryCard(false)
    }

    /** Camera permission is being requested: start the permission-wait diagnostic clock. */
    fun onPermissionRequested() {
        // Arms at most once per instance. The pending flag is never reset, not even by onMount.
        if (hasReportedPermissionPending || permissionWatchdog != null) return
        val askedAt = now()
        permissionWatchdog =
            scope.launch {
                delay(CAMERA_STALL_TIMEOUT_MS)
                permissionWatchdog = null
                hasReportedPermissionPending = true
                FacePassiveEvents.permissionPending(now() - askedAt)
            }
    }

    /** Camera permission was denied: stops the watchdogs and reports the denial once. */
    fun onPermissionDenied() {
        stop()
        // The watchdogs stop on every denial, but the denial is logged only once per instance.
        if (hasReportedPermissionDenial) return
        hasReportedPermissionDenial = true
        FacePassiveEvents.cameraError(
            "NO_PERMISSIONS_GIVEN",
            "[PassiveFaceCaptureScreen] liveness camera enumeration found no camera - camera permission denied",
        )
        FacePassiveEvents.cameraError(
            "NO_PERMISSIONS_GIVEN",
            "liveness camera unavailable, showing the camera-permission modal",
        )
    }

    /** The user backed out mid-capture. */
    fun onBack(isLoading: Boolean) {
        stop()
        // isPainted says whether the preview ever showed a frame before the user left.
        FacePassiveEvents.manualAbandon(isPainted, isLoading)
    }

    /** Cancels every watchdog — session teardown or a successful first frame. */
    fun stop() {
        listOf(playbackBudget, stallWatchdog, permissionWatchdog).forEach { it?.cancel() }
        playbackBudget = null
        stallWatchdog = null
        permissionWatchdog = null
    }

    /**
     * Logs the enumerated cameras and, at detection start, reports a missing
     * front camera when one is preferred.
     */
    private suspend fun reportDevices(isDetectionStart: Boolean) {
        val options = actions.cameras()
        // An empty list also skips the missing-front-camera check.
        if (options.isEmpty()) return // enumeration came back empty; nothing to report

        FacePassiveEvents.cameraDevices(cameraDevicesLog(options))
        if (isDetectionStart && prefersFrontCamera && options.none { it.isFront }) {
            FacePassiveEvents.noFrontCamera()
        }
    }

    /** Arms (or re-arms) the per-attempt playback deadline. */
    private fun armPlaybackBudget() {
        playbackBudget?.cancel()
        playbackBudget =
            scope.launch {
                delay(PLAYBACK_START_TIMEOUT_MS)
                onPlaybackTimeout()
            }
    }

    /**
     * An attempt never painted its first frame. A detection attempt falls back
     * to manual starts; manual starts are retried until [MANUAL_START_ATTEMPTS]
     * is reached, after which the session times out.
     */
    private suspend fun onPlaybackTimeout() {
        when (start) {
            Start.DETECTION -> {
                FacePassiveEvents.cameraError(
                    "VIDEO_PLAYBACK_START_FAILED",
                    "[PassiveFaceCaptureScreen:detection] video never started rendering frames (first_frame_timeout)",
                )
                start = Start.MANUAL
                // The detection attempt counts as manual attempt 1. With 3 attempts and 8 s
                // budgets, timeouts at 8, 16 and 24 s restart the camera, and the one at 32 s
                // times out.
                manualAttempts = 1
                actions.restartCamera()
                // Detach this running job first so re-arming does not cancel the enumeration below.
                playbackBudget = null
                armPlaybackBudget()
                reportDevices(isDetectionStart = false)
            }
            Start.MANUAL -> {
                FacePassiveEvents.cameraError(
                    "VIDEO_PLAYBACK_START_FAILED",
                    "[PassiveFaceCaptureScreen:manual] video never started rendering frames (first_frame_timeout)",
                )

                // A manual start set by onDetectionSettled still has 0 attempts. This counts its
                // first timeout as attempt 1, so it times out at the third 8 s budget (24 s).
                manualAttempts = maxOf(manualAttempts, 1)
                if (manualAttempts < MANUAL_START_ATTEMPTS) {
                    manualAttempts += 1
                    actions.restartCamera()
                    armPlaybackBudget()
                } else {
                    // Also cancels the stall watchdog, so no retry card appears after timeOut.
                    stop() // retry budget exhausted
                    actions.timeOut()
                }
            }
        }
    }

    /** The watchdog fired: the camera is spinning with no frame inside the window. */
    private fun onStall() {
        // Fires once per mount. Camera restarts don't re-arm it, so it measures 12 s from onMount.
        stallWatchdog = null
        FacePassiveEvents.cameraError(
            "LIVENESS_CAMERA_STALLED",
            "no live preview ${now() - armedAt}ms after entering the liveness camera",
        )
        // Playback retries keep going while the card shows; onFirstFrame hides it.
        actions.showRetryCard(true)
    }
}
