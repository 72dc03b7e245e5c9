package me.didit.sdk.features.face.detection

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.autodetection.ml.NativeChromeJpegCodec
import me.didit.sdk.autodetection.ml.TinyFaceDetectorEngine
import me.didit.sdk.core.ml.DetectorModel
import me.didit.sdk.core.ml.DetectorRuntimeUnavailableException
import me.didit.sdk.core.ml.InferenceLatencySampler
import me.didit.sdk.core.ml.ModelDownloader
import me.didit.sdk.core.ml.ModelUnavailableException
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.FacePassiveEvents
import me.didit.sdk.features.face.capture.CaptureCodec
import me.didit.sdk.features.face.capture.CaptureProgress
import me.didit.sdk.features.face.flow.CapturePath
import me.didit.sdk.features.face.models.FaceInstruction

// Upper bound on consecutive detection failures.
internal const val MAX_CONSECUTIVE_DETECT_FAILURES = 10

// Reports a face detector worker service failure as a camera error.
private fun logWorkerServiceError(details: String) {
    // Failures carry the WORKER_SERVICE_ERROR code, so they stay distinct from other camera
    // errors.
    FacePassiveEvents.cameraError("WORKER_SERVICE_ERROR", details)
}

internal class FaceDetectionManager(
    // Reports worker errors; defaults to `logWorkerServiceError`.
    private val reportWorkerError: (String) -> Unit = ::logWorkerServiceError,
    frameClock: FrameClock = ChoreographerFrameClock(),
) : CapturePhotoDetector {

    /** Delay before the manual capture button appears, in milliseconds. */
    val manualButtonDelay = 5000L

    // --- Observable UI state -----------------------------------------------------
    private val _currentInstruction = MutableStateFlow(FaceInstruction.PLACE_HEAD)
    val currentInstruction: StateFlow<FaceInstruction> = _currentInstruction.asStateFlow()

    private val _alignmentScore = MutableStateFlow(0.0f)
    val alignmentScore: StateFlow<Float> = _alignmentScore.asStateFlow()

    /** True once a detector is attached; false after an init failure. */
    private val _isAutoDetectionEnabled = MutableStateFlow(false)
    val isAutoDetectionEnabled: StateFlow<Boolean> = _isAutoDetectionEnabled.asStateFlow()

    /** Download/init failure reason surfaced to the screen. */
    var autoDetectionFailureReason: String? = null
        private set

    val progress = CaptureProgress()

    var onAutoCapture: (() -> Unit)? = null

    var onInstructionChange: ((FaceInstruction) -> Unit)? = null

    // P50/P95 inference latency, reported once per run on cleanup.
    private val latencySampler = InferenceLatencySampler()

    // --- Capture pose and face gate ----------------------------------------------
    private val capturePose = FaceCapturePose()

    private val gate = FaceGate()

    // --- Frame throttle ------------------------------------------------------------
    private val loop = FaceDetectionLoop(
        frameClock,
        { frame ->
            detector?.detectAsync(frame, SystemClock.uptimeMillis(), frame.width.toFloat(), frame.height.toFloat(), 0)
        },
    )

    // --- Lifecycle -----------------------------------------------------------------
    @Volatile
    private var detector: FaceDetectorEngine? = null

    @Volatile
    private var featureStep: String? = null

    /**
     * Consecutive frame failures. After 10 of them automatic detection is
     * abandoned and the screen falls back to manual capture. Cleared by a
     * completed detection and when a detector is attached or reset.
     */
    private val consecutiveFailures = AtomicInteger(0)

    @Volatile
    private var isDetectionAbandoned = false

    // Screen lifecycle state, set via [setScreenActive].
    @Volatile
    private var isScreenActive = true

    /** Whether the camera is covered; pauses detection. */
    private val _isCovered = MutableStateFlow(false)
    val isCovered: StateFlow<Boolean> = _isCovered.asStateFlow()

    // Camera-preview geometry for the gate's closeness score.
    @Volatile
    private var view = PreviewGeometry(width = 0.0, height = 0.0, oval = null)

    // Set on auto or manual capture so the detection loop stops.
    @Volatile
    private var isCaptureLatched = false

    // Drops the first detection answer after uncovering.
    @Volatile
    private var dropsNextAnswer = false

    /**
     * Downloads and initializes the face detector and attaches it. On failure
     * falls back to manual capture.
     */
    suspend fun initialize(context: Context) {
        _currentInstruction.value = FaceInstruction.PLACE_HEAD
        autoDetectionFailureReason = null
        latencySampler.reset()

        // If init fails, the model is re-downloaded once and init retried.
        var researched: FaceDetectorEngine? = null
        try {
            val fresh = TinyFaceDetectorEngine()
            // Set before anything can throw, so the finally block can release this engine on every
            // failure path.
            researched = fresh
            capturePose.preload(context)
            val failure = tryInitialize(fresh, context)
            when {
                failure == null -> Unit
                failure is ModelUnavailableException -> {
                    if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FaceDetectionManager] Failed to download face model")
                    autoDetectionFailureReason = "Face detection model download failed"
                    _isAutoDetectionEnabled.value = false
                    _currentInstruction.value = FaceInstruction.PLACE_HEAD_PHOTO
                    // The return still runs the finally block, which releases the unattached
                    // engine.
                    return
                }
                // A missing runtime is not retried.
                failure is DetectorRuntimeUnavailableException -> throw failure
                else -> {
                    if (SdkLogger.isEnabled) Log.w("DiditSDK", "[FaceDetectionManager] Detector init failed (${failure.message}); re-downloading the model once")
                    // The retry reuses the same engine, with the model fetched again.
                    val researchedFailure = tryInitialize(fresh, context, forceRefresh = true)
                    if (researchedFailure != null) {
                        // Still broken: report the first failure if the retry
                        // could not download the model.
                        throw if (researchedFailure is ModelUnavailableException) failure else researchedFailure
                    }
                }
            }
            attach(fresh)
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[FaceDetectionManager] Initialized successfully, auto-detection enabled")
            // Reported once per successful init.
            FacePassiveEvents.detectorEngineSelected(fresh.javaClass.name)
        } catch (error: CancellationException) {
            // Never swallow cancellation.
            throw error
        } catch (error: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[FaceDetectionManager] Initialization failed: ${error.message}")
            // A null message falls back to the class's simple name, so the reason is never null
            // after a failure.
            autoDetectionFailureReason = error.message ?: error.javaClass.simpleName
            _isAutoDetectionEnabled.value = false
            _currentInstruction.value = FaceInstruction.PLACE_HEAD_PHOTO
        } finally {
            // Release the engine created here unless it was attached.
            researched?.takeIf { it !== detector }?.cleanup()
        }
    }

    /**
     * Downloads the model and initializes [engine]. Returns the failure, or null
     * on success.
     */
    private suspend fun tryInitialize(
        engine: FaceDetectorEngine,
        context: Context,
        forceRefresh: Boolean = false,
    ): Exception? {
        return ModelDownloader.initializeWithModel(
            context = context,
            model = DetectorModel.TINY_FACE,
            forceRefresh = forceRefresh,
        ) { files -> engine.initialize(files, context) }
    }

    /**
     * Wires callbacks for an initialized detector, publishes it and starts
     * detection when possible.
     */
    internal fun attach(detector: FaceDetectorEngine) {
        // Callbacks are wired before the detector is published, so its first answers are handled.
        detector.onDetectionResult = { result, videoWidth, videoHeight ->
            handleDetectionResult(result, videoWidth, videoHeight)
        }
        detector.onInferenceLatencyMs = latencySampler::record
        detector.onFrameFailure = { failure, error -> handleFrameFailure(failure, error) }
        // Fresh run: clear the previous engine's abandon + failure count.
        resetFailures()
        // The feature step is resolved once per attach.
        featureStep = EventService.currentFeatureStep()
        this.detector = detector
        _isAutoDetectionEnabled.value = true
        updateLoop()
    }

    // ----------------------------------------------------------------------------
    // Frame analysis
    // ----------------------------------------------------------------------------

    /** Offers a camera frame to the detection loop. */
    fun offerFrame(bitmap: Bitmap) {
        loop.offer(bitmap)
    }

    /** Screen active → analysing; inactive → stopped. */
    fun setScreenActive(active: Boolean) {
        isScreenActive = active
        updateLoop()
    }

    /** Covering the camera stops detection and, unless a capture is latched,
     *  resets progress. */
    fun setCovered(covered: Boolean) {
        // Repeated reports of the same state return early, so they do not reset the gate or
        // progress again.
        if (covered == _isCovered.value) return
        // Uncovering arms the drop of one answer. Covering disarms it, since answers are dropped
        // anyway while covered.
        dropsNextAnswer = !covered
        _isCovered.value = covered
        // A latched capture keeps its progress. Only an unlatched run starts over.
        if (!isCaptureLatched) {
            gate.reset()
            progress.clear()
        }
        updateLoop()
    }

    private fun updateLoop() {
        // Detection runs only when every condition holds. Any one of them stops the loop.
        if (detector != null && _isAutoDetectionEnabled.value && isScreenActive &&
            !_isCovered.value && !isCaptureLatched && !isDetectionAbandoned
        ) {
            loop.start()
        } else {
            loop.stop()
        }
    }

    /** Camera-preview geometry for the gate's closeness score. */
    fun updatePreviewGeometry(width: Double, height: Double, oval: GateRect?) {
        // A whole new object is published, so a reader never sees width, height and oval from
        // different calls.
        view = PreviewGeometry(width = width, height = height, oval = oval)
    }

    // ----------------------------------------------------------------------------
    // Detection result handling
    // ----------------------------------------------------------------------------

    private fun handleDetectionResult(result: FaceDetectionResult?, videoWidth: Float, videoHeight: Float) {
        // A completed detect, with or without a face, clears the failure count.
        consecutiveFailures.set(0)
        // Answers while covered, and the first one after uncovering, are dropped.
        if (_isCovered.value || dropsNextAnswer) {
            dropsNextAnswer = false
            loop.onAnswered()
            return
        }
        // Read the volatile once, so width, height and oval come from the same snapshot.
        val view = this.view
        val geometry = GateGeometry(
            frameWidth = videoWidth.toDouble(),
            frameHeight = videoHeight.toDouble(),
            viewWidth = view.width,
            viewHeight = view.height,
            oval = view.oval,
        )
        val frame = gate.process(
            face = result?.let { GateFace.of(it) },
            geometry = geometry,
            // Milliseconds since boot.
            nowMs = SystemClock.elapsedRealtimeNanos() / 1_000_000.0,
        )
        if (frame != null) {
            _alignmentScore.value = frame.closenessScore.toFloat()
            showInstruction(frame.instruction)
            progress.update(frame)
            // Latch so auto-capture fires once.
            if (frame.readyToCapture) {
                isCaptureLatched = true
                updateLoop()
                onAutoCapture?.invoke()
            }
        }
        loop.onAnswered()
    }

    // The instruction is published only when it changes.
    private fun showInstruction(instruction: FaceInstruction) {
        // Equal instructions are skipped, so onInstructionChange fires only on a real change.
        if (_currentInstruction.value == instruction) return
        _currentInstruction.value = instruction
        onInstructionChange?.invoke(instruction)
    }

    /**
     * Counts consecutive frame failures: the first is reported, and after 10
     * automatic detection is abandoned in favour of manual capture.
     */
    private fun handleFrameFailure(failure: FrameFailure, error: Exception) {
        val count = consecutiveFailures.incrementAndGet()
        // Only the first failure of a run is reported, so a stalled track yields one report rather
        // than one per frame.
        if (count == 1) {
            val reason = when (failure) {
                FrameFailure.DETECT -> error.toString()
                FrameFailure.FRAME_READ -> "[FaceDetectionManager] frame read failed, video track likely stalled: $error"
            }
            reportWorkerError(reason)
        }
        // Ten failures in a row are tolerated; the eleventh abandons detection. The flag makes
        // this happen once, until resetFailures clears it on a new attach or reset.
        if (count > MAX_CONSECUTIVE_DETECT_FAILURES && !isDetectionAbandoned) {
            isDetectionAbandoned = true
            val what = when (failure) {
                FrameFailure.DETECT -> "detect_error frames"
                FrameFailure.FRAME_READ -> "drawImage failures"
            }
            reportWorkerError("detection abandoned after $MAX_CONSECUTIVE_DETECT_FAILURES consecutive $what; falling back to manual capture")
            updateLoop()
            // The screen shows the manual-capture button.
            showInstruction(FaceInstruction.PLACE_HEAD_PHOTO)
        }
        // A failed frame also counts as an answer to the loop, as in handleDetectionResult, so the
        // loop is not left waiting after an error.
        loop.onAnswered()
    }

    /** A fresh detector attachment: clear the previous run's failure state. */
    private fun resetFailures() {
        consecutiveFailures.set(0)
        isDetectionAbandoned = false
    }

    /**
     * Manual capture: stops the gate, clears progress and latches capture so
     * no auto-capture races the manual one.
     */
    fun handleManualCapture() {
        gate.stop()
        progress.clear()
        // Latching stops the loop via updateLoop, so no auto-capture can follow the manual one.
        isCaptureLatched = true
        updateLoop()
    }

    // ----------------------------------------------------------------------------
    // CapturePhotoDetector (the one-shot capture path)
    // ----------------------------------------------------------------------------

    override fun showRecognised() {
        showInstruction(FaceInstruction.RECOGNISED)
    }

    /** Capture path for the current detector. */
    override val capturePath: CapturePath
        get() = CapturePath.of(detector)

    // Native JPEG codec; null when no detector is attached.
    override val chromeJpegCodec: CaptureCodec<Bitmap>?
        get() = if (detector != null) NativeChromeJpegCodec else null

    /**
     * Null when no detector is attached.
     */
    override suspend fun detectOnPhoto(photo: Bitmap): FaceDetectionResult? =
        detector?.let { capturePose.detect(it, photo) }

    override suspend fun readPose(photo: Bitmap, face: FaceDetectionResult): FacePoseReading =
        capturePose.pose(photo, face)

    // ----------------------------------------------------------------------------
    // Teardown
    // ----------------------------------------------------------------------------

    /** Resets instruction, progress and failure state, and restarts detection
     *  when possible. */
    fun reset() {
        // Without auto-detection the screen goes back to the manual-capture instruction.
        _currentInstruction.value =
            if (_isAutoDetectionEnabled.value) FaceInstruction.PLACE_HEAD else FaceInstruction.PLACE_HEAD_PHOTO
        _alignmentScore.value = 0.0f
        gate.reset()
        progress.clear()
        resetFailures()
        // Clearing the latch lets updateLoop restart detection if the other conditions hold.
        isCaptureLatched = false
        loop.clearFrame()
        updateLoop()
    }

    /**
     * Stops the loop, detaches the detector's callbacks, reports inference
     * latency and releases the detector.
     */
    override fun cleanup() {
        loop.stop()
        // Callbacks are detached before the engine is released, so late results or failures do not
        // touch this manager's state.
        detector?.onDetectionResult = null
        detector?.onInferenceLatencyMs = null
        detector?.onFrameFailure = null
        // Report inference latency for this run.
        val engine = detector?.javaClass?.name
        // Nothing is reported when drain returns null.
        latencySampler.drain()?.let { profile ->
            FacePassiveEvents.detectorInferenceLatency(
                engineClass = engine ?: "unknown",
                p50Ms = profile.p50Ms,
                p95Ms = profile.p95Ms,
                samples = profile.samples,
                featureStep = featureStep ?: EventService.currentFeatureStep(),
            )
        }
        detector?.cleanup()
        // With the detector gone, capturePath, chromeJpegCodec and detectOnPhoto behave as if none
        // were attached.
        detector = null
    }

    /** Cleans up and releases the capture pose resources. */
    fun release() {
        cleanup()
        capturePose.release()
    }

    // Preview geometry, replaced as a whole.
    private class PreviewGeometry(val width: Double, val height: Double, val oval: GateRect?)
}
