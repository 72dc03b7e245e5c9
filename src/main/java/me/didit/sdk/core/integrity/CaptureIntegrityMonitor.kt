/*
 * Keeps one capture session at a time and feeds it from two camera2 callbacks. begin reads the
 * camera's characteristics into a facts map, derives the external and impossible flags, and builds
 * a CameraFrameConsistency from the exposure range, ISO range and timestamp source. It must run
 * first, because both callbacks return early while no session exists. captureCallback passes each
 * result's sensor timestamp, exposure and sensitivity, and onFrame passes each frame timestamp
 * with the elapsed-realtime clock; both lock the session object. The first frame and the first
 * result each scan their own thread's stack once for hook framework class names, keeping the first
 * hit.
 */
package me.didit.sdk.core.integrity

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Build
import android.os.SystemClock

/**
 * Watches the camera2 capture pipeline: records facts about the camera in use, pairs
 * delivered frames with capture results through [CameraFrameConsistency], and looks for
 * hook framework classes on the callback stacks.
 *
 * Everything here fails open: an unavailable camera characteristic or an unexpected
 * callback exception is ignored.
 */
object CaptureIntegrityMonitor {

    /**
     * Volatile so the callback threads see a session installed by begin or cleared by reset.
     */
    @Volatile
    private var session: Session? = null

    /** Camera2 callback that forwards each completed capture result to the current session. */
    val captureCallback: CameraCaptureSession.CaptureCallback =
        object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(
                captureSession: CameraCaptureSession,
                request: CaptureRequest,
                result: TotalCaptureResult,
            ) {
                // Read the field once, so a concurrent begin or reset cannot swap the session
                // between the null check and the lock.
                val session = session ?: return
                try {
                    // Same lock as onFrame, since CameraFrameConsistency leaves serialising its
                    // two callbacks to the caller.
                    synchronized(session) {
                        if (!session.resultStackChecked) {
                            session.resultStackChecked = true
                            // Check the result callback's stack for hook frames once per session.
                            session.hookFrame = session.hookFrame ?: currentStackHookFrame()
                        }
                        // Any of these keys may be null; a result without a sensor timestamp is
                        // still counted but never paired with a frame.
                        session.consistency.onResult(
                            result.get(CaptureResult.SENSOR_TIMESTAMP),
                            result.get(CaptureResult.SENSOR_EXPOSURE_TIME),
                            result.get(CaptureResult.SENSOR_SENSITIVITY),
                        )
                    }
                } catch (_: Throwable) {
                    // Never fail the camera callback.
                }
            }
        }

    /** Starts a new session with facts about the given camera. */
    fun begin(context: Context, cameraId: String?, physicalCameraId: String?) {
        val characteristics = cameraId?.let {
            // A missing camera service, unknown id or failed lookup yields null characteristics,
            // which leaves the facts null, external null and impossible false.
            runCatching {
                (context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager)
                    ?.getCameraCharacteristics(it)
            }.getOrNull()
        }
        val facing = characteristics?.get(CameraCharacteristics.LENS_FACING)
        val hwLevel = characteristics?.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
        val tsSource = characteristics?.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE)
        val exposureRange =
            characteristics?.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
        val isoRange =
            characteristics?.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
        val pixelArray = characteristics?.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
        val focalLengths =
            characteristics?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
        val physicalIds: List<String>? = characteristics?.let {
            // Older devices report an empty list rather than null, so null here still means the
            // characteristics were unavailable.
            if (Build.VERSION.SDK_INT >= 28) it.physicalCameraIds.toList() else emptyList()
        }

        val facts = mapOf(
            "camera_id" to cameraId,
            "physical_camera_ids" to physicalIds,
            "pixel_array" to pixelArray?.let { listOf(it.width, it.height) },
            "focal_lengths" to focalLengths?.toList(),
            "physical_camera_id" to physicalCameraId,
            "facing" to facing?.let(::facingName),
            "hardware_level" to hwLevel?.let(::hardwareLevelName),
            "timestamp_source" to tsSource?.let { if (it == 1) "realtime" else "unknown" },
            "exposure_range_ns" to exposureRange?.let { listOf(it.lower, it.upper) },
            "iso_range" to isoRange?.let { listOf(it.lower, it.upper) },
        )

        // Null when characteristics are unavailable, so an unknown camera is reported as neither
        // internal nor external.
        val external = characteristics?.let { facing == CameraCharacteristics.LENS_FACING_EXTERNAL || hwLevel == 4 }
        // True only when characteristics were read but the pixel array size is absent or not
        // positive in either dimension.
        val impossible = characteristics != null && (pixelArray == null || pixelArray.width <= 0 || pixelArray.height <= 0)

        // A null range turns off that range check, and the off-clock check only runs for a
        // realtime source. With an ISO range of 100..3200, results from 50 to 6400 are accepted,
        // because the check allows a factor of two.
        val consistency = CameraFrameConsistency(
            exposureRangeNs = exposureRange?.let { LongRange(it.lower, it.upper) },
            isoRange = isoRange?.let { LongRange(it.lower.toLong(), it.upper.toLong()) },
            realtimeTimestamps = tsSource == CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME,
        )

        // Replacing the session discards the previous counters and hook result, while a callback
        // already holding the old session finishes against it.
        session = Session(facts, external, impossible, consistency)
    }

    /**
     * Forward one delivered frame's timestamp. Synchronised on the session, like
     * [captureCallback], which fires on a different thread.
     */
    fun onFrame(timestampNs: Long) {
        val session = session ?: return
        try {
            synchronized(session) {
                // Each thread checks its stack once per session; hookFrame keeps the first hit
                // from either thread, and a later check never clears it.
                if (!session.frameStackChecked) {
                    session.frameStackChecked = true
                    session.hookFrame = session.hookFrame ?: currentStackHookFrame()
                }
                // The clock value only matters when the source is realtime; a frame more than five
                // seconds away from it counts as off clock.
                session.consistency.onFrame(timestampNs, SystemClock.elapsedRealtimeNanos())
            }
        } catch (_: Throwable) {
            // Never fail the frame callback.
        }
    }

    /** The current session, if any. */
    internal fun current(): Session? = session

    /**
     * After this, both callbacks do nothing until begin runs again.
     */
    internal fun reset() {
        session = null
    }

    /** Class name fragments of known hook frameworks, matched against the live stack. */
    private val HOOK_STACK_MARKERS = listOf(
        "de.robv.android.xposed",
        "org.lsposed",
        "io.github.lsposed",
        "lsphooker_",
        "edhooker_",
        "edxposed",
        "com.swift.sandhook",
        "me.weishu.epic",
    )

    /**
     * Only class names are compared; method and file names on the stack are ignored.
     */
    private fun currentStackHookFrame(): String? =
        hookFrameIn(Thread.currentThread().stackTrace.map { it.className })

    /**
     * Returns the first name in stack order whose lower-cased form contains any marker, or null.
     * The markers are all lower case, so the match ignores case.
     */
    internal fun hookFrameIn(stackClassNames: List<String>): String? =
        stackClassNames.firstOrNull { name ->
            val lower = name.lowercase()
            HOOK_STACK_MARKERS.any(lower::contains)
        }

    /**
     * Unknown values fall back to their number as text, so they still appear in the facts.
     */
    private fun facingName(facing: Int): String = when (facing) {
        CameraCharacteristics.LENS_FACING_FRONT -> "front"
        CameraCharacteristics.LENS_FACING_BACK -> "back"
        CameraCharacteristics.LENS_FACING_EXTERNAL -> "external"
        else -> facing.toString()
    }

    private fun hardwareLevelName(level: Int): String = when (level) {
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY -> "legacy"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "limited"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "full"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "level_3"
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "external"
        else -> level.toString()
    }

    /** State shared between the frame and result callback threads. */
    class Session(
        val facts: Map<String, Any?>,
        val external: Boolean?,
        val impossible: Boolean,
        val consistency: CameraFrameConsistency,
    ) {
        /**
         * The first hook class name seen on either callback stack, or null.
         */
        var hookFrame: String? = null
        var frameStackChecked: Boolean = false
        var resultStackChecked: Boolean = false
    }
}
