package me.didit.sdk.core.ml

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import androidx.annotation.VisibleForTesting
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.autodetection.ml.TinyDocumentDetectorEngine
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep

/**
 * Document detection manager.
 *
 * Runs the document detector on camera frames, guides the user into the guide frame,
 * checks stability and image quality, and triggers auto-capture once the document
 * has been held still long enough.
 */
class DocumentDetectionManager {

    private val _state = MutableStateFlow<DetectionState>(DetectionState.Loading)
    val state: StateFlow<DetectionState> = _state.asStateFlow()

    private val _closenessScore = MutableStateFlow(0f)
    val closenessScore: StateFlow<Float> = _closenessScore.asStateFlow()

    private val _isScanning = MutableStateFlow(false)
    val isScanning: StateFlow<Boolean> = _isScanning.asStateFlow()

    private val _currentInstruction = MutableStateFlow(InstructionMessage.LOADING)
    val currentInstruction: StateFlow<InstructionMessage> = _currentInstruction.asStateFlow()

    private val _detectedBoundingBoxInViewCoords = MutableStateFlow<RectF?>(null)
    val detectedBoundingBoxInViewCoords: StateFlow<RectF?> = _detectedBoundingBoxInViewCoords.asStateFlow()

    var onAutoCapture: (() -> Unit)? = null
    var onInstructionChange: ((InstructionMessage) -> Unit)? = null

    // Auto-detection state
    var isAutoDetectionEnabled: Boolean = false
        private set

    // Auto-detection failure reason (null until initialization fails)
    var autoDetectionFailureReason: String? = null
        private set

    // Coverage state
    private val _isCovered = MutableStateFlow(false)
    val isCovered: StateFlow<Boolean> = _isCovered.asStateFlow()

    // Side configuration
    var isBackSide: Boolean = false
    var isPassport: Boolean = false
        set(value) {
            field = value
            // Switching document type also switches the counts, window and thresholds used for
            // stability and capture.
            config = if (value) DetectionConfig.PASSPORT else DetectionConfig.ID_CARD
        }

    // Detector instance
    private var detector: TinyDocumentDetectorEngine? = null

    private val latencySampler = InferenceLatencySampler()

    @VisibleForTesting
    internal var lastBitmap: Bitmap? = null

    // Detection config (ID card or passport)
    private var config: DetectionConfig = DetectionConfig.ID_CARD

    // Expected document aspect ratios
    private val passportAspectRatio = 1.42f
    private val idCardAspectRatio = 1.586f
    private val aspectRatioTolerance = 0.15f

    // Relaxed size, margin, aspect ratio and stability limits applied once the document
    // is already being held in position, to avoid false "move closer" style resets.
    private val holdingMinSizeRelax = 0.8f
    private val holdingMaxSizeRelax = 1.1f
    private val holdingMarginRelax = 1.3f
    private val holdingExtraAspectRatioTolerance = 0.05f
    private val holdingStabilityRelax = 1.5f

    // Counters
    private var positionCounter = 0
    private var qualityCounter = 0
    private var stableStartTime = 0L

    // Consecutive bad frames tolerated during a brief dropout before the counters are reset,
    // so the stable-time timer does not restart mid-hold.
    private var graceFramesLeft = 0

    // Number of grace frames granted after each stable frame
    private val graceFrameLimit = 4

    // Time at which grace frames started pausing the stable-time timer, null when not paused.
    // On resume, stableStartTime is shifted by the paused duration so the hold time is kept.
    private var gracePauseStart: Long? = null

    // Recent detection history for the stability check
    private val detectionHistory = mutableListOf<DocumentDetectionResult>()

    var guideFrame: RectF = RectF()

    var viewWidth: Float = 0f
    var viewHeight: Float = 0f

    /**
     * Initialize auto-detection.
     * Downloads the detection model and initializes the detector with it; if that fails,
     * auto-detection is disabled and the state switches to an error.
     */
    suspend fun initialize(context: Context) {
        autoDetectionFailureReason = null
        latencySampler.reset()
        _state.value = DetectionState.Loading
        _currentInstruction.value = InstructionMessage.LOADING

        // Tracks the engine instance created for this attempt so it can be cleaned up
        // if initialization fails - `detector` is only assigned on the success path.
        var createdDetector: TinyDocumentDetectorEngine? = null
        try {
            val newDetector = TinyDocumentDetectorEngine()
            createdDetector = newDetector

            val firstFailure = tryInitialize(newDetector, context)
            if (firstFailure != null) {
                if (firstFailure is ModelUnavailableException) {
                    if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DetectionManager] Model download failed")
                    autoDetectionFailureReason = "Document detection model download failed"
                    isAutoDetectionEnabled = false
                    _state.value = DetectionState.Error(true)
                    // The early return still runs the finally block, which releases the engine
                    // because it was never assigned to `detector`.
                    return
                } else if (firstFailure is DetectorRuntimeUnavailableException) {
                    // Not retried: a re-download does not help here.
                    throw firstFailure
                } else {
                    // The model was obtained but the detector couldn't use it - re-download exactly once.
                    if (SdkLogger.isEnabled) Log.w("DiditSDK", "[DetectionManager] Detector init failed (${firstFailure.message}); re-downloading the model once")
                    // The same engine instance is initialised again with the freshly downloaded
                    // model.
                    val retryFailure = tryInitialize(newDetector, context, forceRefresh = true)
                    if (retryFailure != null) {
                        // If the re-download itself was unavailable, keep the original detector
                        // init failure as the thrown cause.
                        val rootCause = if (retryFailure is ModelUnavailableException) {
                            firstFailure
                        } else {
                            retryFailure
                        }
                        throw rootCause
                    }
                }
            }

            // Set up callback for async detection results
            newDetector.onDetectionResult = { result, width, height ->
                handleDetectionResult(result, width, height)
            }
            newDetector.onInferenceLatencyMs = { latencySampler.record(it) }

            detector = newDetector
            isAutoDetectionEnabled = true
            _state.value = DetectionState.Ready
            _currentInstruction.value = if (isBackSide) InstructionMessage.PLACE_DOCUMENT_BACK else InstructionMessage.PLACE_DOCUMENT

            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[DetectionManager] Initialized successfully")

            // Report which detector engine is in use.
            EventService.cameraErrorLog(
                errorType = "DETECTOR_ENGINE_SELECTED",
                step = SessionEventStep.DOCUMENT_QUALITY_CHECK,
                component = SessionEventComponent.DOCUMENT_CAMERA,
                metadata = mapOf("detector" to "document", "engine_class" to newDetector.javaClass.name),
            )

        } catch (e: CancellationException) {
            // Re-throw cancellation so it is not treated as a regular error.
            throw e
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DetectionManager] Initialization failed: ${e.message}")
            // Falls back to the class name so the reason is never null once initialisation has
            // failed.
            autoDetectionFailureReason = e.message ?: e.javaClass.simpleName
            isAutoDetectionEnabled = false
            _state.value = DetectionState.Error(true)
        } finally {
            // Release the engine created by this attempt unless it became the active `detector`.
            if (createdDetector != null && createdDetector !== detector) {
                createdDetector.cleanup()
            }
        }
    }

    /**
     * One attempt: download/resolve the model, then initialize the detector with it.
     * Returns the failure, or null on success.
     */
    private suspend fun tryInitialize(
        engine: TinyDocumentDetectorEngine,
        context: Context,
        forceRefresh: Boolean = false,
    ): Exception? =
        ModelDownloader.initializeWithModel(context, DetectorModel.TINY_DOCUMENT, forceRefresh) { files ->
            engine.initialize(files, context)
        }

    /**
     * Process camera frame (Bitmap) - called from the camera analyzer.
     * Detection is async, results come via callback.
     */
    fun processFrame(bitmap: Bitmap, timestampMs: Long, videoWidth: Float, videoHeight: Float, rotationDegrees: Int = 0) {
        if (!isAutoDetectionEnabled || _isCovered.value) return

        val det = detector ?: return

        // Stored before the async call so the quality check triggered by this result has a bitmap
        // to analyse.
        lastBitmap = bitmap
        det.detectAsync(
            bitmap,
            timestampMs,
            bitmap.width.toFloat(),
            bitmap.height.toFloat(),
            rotationDegrees,
        )
    }

    /**
     * Handle a detection result from the detector's async callback.
     */
    internal fun handleDetectionResult(result: DocumentDetectionResult?, videoWidth: Float, videoHeight: Float) {
        // A result that finishes after coverage starts is dropped here, even though processFrame
        // already stops submitting frames.
        if (_isCovered.value || dropsNextAnswer) {
            dropsNextAnswer = false
            return
        }

        if (result == null) {
            // A transient empty frame mid-hold must not reset the timer - consume a grace frame instead.
            if (consumeGraceFrame()) return
            updateState(DetectionState.NoDocument)
            _closenessScore.value = 0f
            _isScanning.value = false
            _detectedBoundingBoxInViewCoords.value = null
            _currentInstruction.value = if (isBackSide) InstructionMessage.PLACE_DOCUMENT_BACK else InstructionMessage.PLACE_DOCUMENT
            // Reset most counters but keep history
            resetCountersButKeepHistory()
            return
        }

        processDetection(result, videoWidth, videoHeight)
    }

    // Set when coverage ends: the next detection answer may still come from a frame captured
    // before or during coverage, so it is dropped.
    @Volatile
    private var dropsNextAnswer = false

    /** Process a detection result */
    private fun processDetection(detection: DocumentDetectionResult, videoWidth: Float, videoHeight: Float) {
        // 1. Transform to view coordinates for UI feedback.
        val transformedRect = transformToViewCoordinates(detection, videoWidth, videoHeight)
        _detectedBoundingBoxInViewCoords.value = transformedRect

        // 2. Score against the guide frame.
        val (instruction, closeness) = getPositionFeedback(transformedRect, detection, holdingDetection = positionCounter > 0)
        if (closeness < 1.0f) {
            // Out of position: absorb it as a grace frame while a hold is in progress, otherwise reset.
            if (consumeGraceFrame()) return
            _closenessScore.value = closeness
            updateState(DetectionState.Detected(closeness))
            _isScanning.value = false
            _currentInstruction.value = instruction
            resetCountersButKeepHistory()
            return
        }

        // In-bounds frame -> closeness score is full again.
        _closenessScore.value = closeness

        // 3. Check stability against recent frames
        val stabilityResult = checkDocumentStability(detection, videoWidth, videoHeight)
        when (stabilityResult) {
            is StabilityResult.Unstable -> {
                // Absorb a single unstable frame during a hold and drop it from the history.
                if (consumeGraceFrame()) {
                    // Removes the unstable frame that checkDocumentStability just appended, so it
                    // is not compared against the following frames.
                    detectionHistory.removeLastOrNull()
                    return
                }
                updateState(DetectionState.Detected(closeness))
                _isScanning.value = false
                _currentInstruction.value = InstructionMessage.HOLD_STILL
                resetCountersButKeepHistory()
                return
            }
            is StabilityResult.NeedMoreFrames -> {
                // Treat first few frames as "Aligned" before we can judge motion.
                updateState(DetectionState.Aligned)
                _currentInstruction.value = InstructionMessage.HOLD_STILL
                return
            }
            is StabilityResult.Stable -> {
                // Stable - fall through to quality and auto-capture timing.
            }
        }

        // Start the stable-time timer, or resume it after a grace pause without losing the held time.
        if (stableStartTime == 0L) {
            // 0L is the "timer not running" marker, also tested by hasElapsedMinimumStableTime, so
            // a clock that returns 0 would look like a stopped timer.
            stableStartTime = clock()
            gracePauseStart = null
        } else {
            // Shifts the start forward by the paused span so grace frames do not count as held
            // time. Example: start 1000, pause at 2500, resumed at 3000 gives start 1500, so
            // elapsed reads 1500 ms, as it did at the pause.
            gracePauseStart?.let { stableStartTime += clock() - it }
            gracePauseStart = null
        }
        // Refresh grace frames on a fully good frame.
        graceFramesLeft = graceFrameLimit

        // 4. Check content quality once at least two still, in-bounds frames were seen.
        positionCounter++
        if (positionCounter > 1) {
            val bitmap = lastBitmap
            // Without a stored bitmap, the state, instruction and qualityCounter are left as they
            // were for this frame.
            if (bitmap != null) {
                // Use detection rect in image coords. Clamp to image bounds.
                val rect = Rect(
                    detection.originX.toInt(),
                    detection.originY.toInt(),
                    (detection.originX + detection.width).toInt(),
                    (detection.originY + detection.height).toInt()
                )
                // Clamps the detection box to the bounds of lastBitmap, the frame most recently
                // stored by processFrame, before it is passed to ImageQualityAnalyzer.
                rect.left = max(0, rect.left)
                rect.top = max(0, rect.top)
                rect.right = min(bitmap.width, rect.right)
                rect.bottom = min(bitmap.height, rect.bottom)

                val quality = ImageQualityAnalyzer.analyze(bitmap, rect)

                if (quality.isGood) {
                    qualityCounter++
                    updateState(DetectionState.Scanning)
                    _isScanning.value = true
                    _currentInstruction.value = InstructionMessage.HOLD_STILL
                } else {
                    updateState(DetectionState.Aligned)
                    _isScanning.value = false
                    _currentInstruction.value = quality.issue ?: InstructionMessage.HOLD_STILL
                    // A bad-quality frame restarts the count, so requiredQualityCount means good
                    // frames in a row. Absorbed grace frames do not break the run.
                    qualityCounter = 0
                }
            }
        } else {
            // Warming up
            updateState(DetectionState.Aligned)
            _currentInstruction.value = InstructionMessage.HOLD_STILL
        }

        // 5. Check completion
        val areCountersMet = positionCounter >= config.requiredPositionCount &&
                qualityCounter >= config.requiredQualityCount

        val hasStabilizedDuration = hasElapsedMinimumStableTime()

        // Capture needs both enough counted frames and enough held time. Either one alone does not
        // trigger it.
        if (areCountersMet && hasStabilizedDuration) {
            triggerAutoCapture()
        }
    }

    private fun getPositionFeedback(
        transformedRect: RectF,
        detection: DocumentDetectionResult,
        holdingDetection: Boolean,
    ): Pair<InstructionMessage, Float> {
        val idealAspectRatio = if (isPassport) passportAspectRatio else idCardAspectRatio
        // Use the rotated view-space rect's ratio, falling back to the detection's own
        // aspect ratio only if the rect is zero-sized.
        val detectedAspectRatio = if (transformedRect.height() > 0f) {
            transformedRect.width() / transformedRect.height()
        } else {
            detection.aspectRatio
        }

        // Passports get extra aspect ratio tolerance
        val tolerance = aspectRatioTolerance + (if (isPassport) 0.1f else 0f) + (if (holdingDetection) holdingExtraAspectRatioTolerance else 0f)
        // Relative aspect ratio error. With 0.15 tolerance, an ID card at 1.586 is accepted for
        // ratios from about 1.348 to 1.824. A passport at 1.42 with 0.25 is accepted from about
        // 1.065 to 1.775, and holding adds another 0.05.
        if (abs(detectedAspectRatio - idealAspectRatio) / idealAspectRatio > tolerance) {
            // 0.3 is below 1, so a wrong shape is still handled as out of position by
            // processDetection.
            return Pair(InstructionMessage.PLACE_DOCUMENT, 0.3f)
        }

        val guideArea = guideFrame.width() * guideFrame.height()
        // Until the guide frame has been given a size, no detection can pass the position check.
        if (guideArea <= 0f) return Pair(InstructionMessage.PLACE_DOCUMENT, 0.3f)
        val maxSizeRelax = if (holdingDetection) holdingMaxSizeRelax else 1.0f
        val minSizeRelax = if (holdingDetection) holdingMinSizeRelax else 1.0f
        val detectedArea = transformedRect.width() * transformedRect.height()
        // Not holding, the box is too big past 1.05x the guide width or 1.1x its height. Holding
        // raises these to 1.155x and 1.21x.
        val isTooBig = transformedRect.width() > guideFrame.width() * 1.05f * maxSizeRelax ||
            transformedRect.height() > guideFrame.height() * 1.1f * maxSizeRelax
        // Not holding, the box must cover at least 65% of the guide area. Holding lowers this to
        // 52%.
        val isTooSmall = detectedArea < guideArea * 0.65f * minSizeRelax
        if (isTooBig) return Pair(InstructionMessage.MOVE_AWAY, 0f)
        if (isTooSmall) return Pair(InstructionMessage.MOVE_CLOSER, 0f)

        // Position check against the guide frame margins
        val isAboveGuide = transformedRect.bottom < guideFrame.bottom
        var topMarginPercent = 0.2f
        var sideMarginPercent = 0.2f
        // A box whose bottom reaches or passes the guide bottom gets tighter margins: 15% top and
        // 10% sides instead of 20%.
        if (!isAboveGuide) {
            topMarginPercent = 0.15f
            sideMarginPercent = 0.1f
        }

        // Holding multiplies the margins by 1.3, so 0.2 becomes 0.26.
        if (holdingDetection) {
            topMarginPercent *= holdingMarginRelax
            sideMarginPercent *= holdingMarginRelax
        }

        val leftSpace = transformedRect.left - guideFrame.left
        val rightSpace = guideFrame.right - transformedRect.right
        val allowedHorizontal = guideFrame.width() * sideMarginPercent

        // Only a gap inside the guide is checked. A box overhanging the guide edge gives negative
        // space here and is limited only by the size check.
        if (leftSpace > allowedHorizontal) return Pair(InstructionMessage.MOVE_RIGHT, 0f)
        if (rightSpace > allowedHorizontal) return Pair(InstructionMessage.MOVE_LEFT, 0f)

        val topSpace = transformedRect.top - guideFrame.top
        val bottomSpace = guideFrame.bottom - transformedRect.bottom
        val allowedVertical = guideFrame.height() * topMarginPercent

        if (topSpace > allowedVertical) return Pair(InstructionMessage.MOVE_DOWN, 0f)
        if (bottomSpace > allowedVertical) return Pair(InstructionMessage.MOVE_UP, 0f)

        // All good: fully in bounds. This is the only path that returns a full closeness score.
        return Pair(InstructionMessage.HOLD_STILL, 1f)
    }

    private fun checkDocumentStability(
        current: DocumentDetectionResult,
        videoWidth: Float,
        videoHeight: Float
    ): StabilityResult {
        detectionHistory.add(current)
        while (detectionHistory.size > config.stabilityWindowSize) {
            detectionHistory.removeAt(0)
        }

        // Needs the current frame plus two earlier ones. If config.stabilityWindowSize is below 3,
        // the history never reaches 3 and every result stays NeedMoreFrames.
        if (detectionHistory.size < 3) {
            return StabilityResult.NeedMoreFrames(detectionHistory.size, 3)
        }

        // The threshold is 1.5x looser while a hold is in progress, matching the relaxed position
        // limits.
        val threshold = config.stabilityThreshold * (if (positionCounter > 0) holdingStabilityRelax else 1f)
        var maxDelta = 0f
        for (i in 0 until detectionHistory.size - 1) {
            val last = detectionHistory[i]
            // Deltas are fractions of the video size. Example: a 10 px shift on a 640 px wide
            // frame is 0.0156. Every earlier frame in the window is compared with the current one,
            // not just the previous frame.
            val dx = abs(last.originX - current.originX) / videoWidth
            val dy = abs(last.originY - current.originY) / videoHeight
            val dw = abs(last.width - current.width) / videoWidth
            val dh = abs(last.height - current.height) / videoHeight
            val delta = max(max(dx, dy), max(dw, dh))
            if (delta > maxDelta) maxDelta = delta

            if (dx >= threshold || dy >= threshold || dw >= threshold || dh >= threshold) {
                // maxDelta only covers the pairs checked before the first one over the threshold.
                return StabilityResult.Unstable(maxDelta)
            }
        }
        return StabilityResult.Stable(maxDelta)
    }

    private fun transformToViewCoordinates(
        detection: DocumentDetectionResult,
        videoWidth: Float,
        videoHeight: Float
    ): RectF {
        if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            return RectF()
        }

        // The rotation comes from the detector, not from the rotationDegrees argument of
        // processFrame.
        val rotation = detector?.currentRotation ?: 0
        val (rRes, rotatedWidth, rotatedHeight) = rotateBoundingBox(detection, videoWidth, videoHeight, rotation)

        // The larger scale fills the view and crops the overflow. Example: a rotated 480x640 frame
        // in a 1080x1920 view gives scale max(2.25, 3.0) = 3.0, scaled 1440x1920, xOffset 180,
        // yOffset 0.
        val scale = max(viewWidth / rotatedWidth, viewHeight / rotatedHeight)

        val scaledWidth = rotatedWidth * scale
        val scaledHeight = rotatedHeight * scale
        val xOffset = (scaledWidth - viewWidth) / 2f
        val yOffset = (scaledHeight - viewHeight) / 2f

        val modelXOrigin = rRes.originX * scale - xOffset
        val modelYOrigin = rRes.originY * scale - yOffset
        val modelXEnd = (rRes.originX + rRes.width) * scale - xOffset
        val modelYEnd = (rRes.originY + rRes.height) * scale - yOffset

        return RectF(modelXOrigin, modelYOrigin, modelXEnd, modelYEnd)
    }

    private fun rotateBoundingBox(
        detection: DocumentDetectionResult,
        videoWidth: Float,
        videoHeight: Float,
        rotationDegrees: Int
    ): Triple<DocumentDetectionResult, Float, Float> {
        return when (rotationDegrees) {
            // Example at 90: a 640x480 frame with a box at x=100, y=50, w=200, h=100 becomes
            // x=480-50-100=330, y=100, w=100, h=200 in a 480x640 frame.
            90 -> Triple(
                detection.copy(
                    originX = videoHeight - detection.originY - detection.height,
                    originY = detection.originX,
                    width = detection.height,
                    height = detection.width
                ),
                videoHeight,
                videoWidth
            )
            180 -> Triple(
                detection.copy(
                    originX = videoWidth - detection.originX - detection.width,
                    originY = videoHeight - detection.originY - detection.height
                ),
                videoWidth,
                videoHeight
            )
            270 -> Triple(
                detection.copy(
                    originX = detection.originY,
                    originY = videoWidth - detection.originX - detection.width,
                    width = detection.height,
                    height = detection.width
                ),
                videoHeight,
                videoWidth
            )
            else -> Triple(detection, videoWidth, videoHeight)
        }
    }

    private fun hasElapsedMinimumStableTime(): Boolean {
        if (stableStartTime == 0L) return false
        // The timer is in milliseconds and minimumStableTime is compared in seconds.
        return (clock() - stableStartTime) / 1000.0 >= config.minimumStableTime
    }

    private fun triggerAutoCapture() {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[DetectionManager] Auto-capture triggered!")
        _state.value = DetectionState.Captured
        _currentInstruction.value = InstructionMessage.CAPTURED
        _isScanning.value = false

        // Invoked before resetCounters, so the counters are cleared only after the callback
        // returns.
        onAutoCapture?.invoke()

        // Reset for next page
        resetCounters()
    }

    fun setCovered(covered: Boolean) {
        if (covered == _isCovered.value) return
        // Held at true while the counters are reset, so a detection answer arriving on the
        // analyzer thread meanwhile is dropped by the coverage check in handleDetectionResult
        // instead of acting on half-reset counters.
        _isCovered.value = true
        resetCounters()
        _isScanning.value = false
        // When coverage ends, the answer still in flight may reflect a covered frame - drop it.
        dropsNextAnswer = !covered
        _isCovered.value = covered
    }

    /** Manual capture button pressed */
    fun handleManualCapture() {
        _state.value = DetectionState.Captured
        _currentInstruction.value = InstructionMessage.CAPTURED
        _isScanning.value = false
        resetCounters()
    }

    /** Reset for next page (Front/Back or Passport) */
    fun reset() {
        positionCounter = 0
        qualityCounter = 0
        stableStartTime = 0L
        detectionHistory.clear()

        _state.value = if (isAutoDetectionEnabled) DetectionState.Ready else DetectionState.Error(true)
        _closenessScore.value = 0f
        _isScanning.value = false
        _detectedBoundingBoxInViewCoords.value = null
        _currentInstruction.value = if (isBackSide) InstructionMessage.PLACE_DOCUMENT_BACK else InstructionMessage.PLACE_DOCUMENT
    }

    /**
     * If a position hold is in progress, absorb this one bad frame: keep the timer and counters
     * alive (pausing the timer), keep the closeness score full, and skip resetting.
     * Returns false when there is no hold to protect or the grace budget is spent (caller
     * proceeds with the normal reset).
     */
    private fun consumeGraceFrame(): Boolean {
        // Grace only protects an existing hold. The budget is refilled to graceFrameLimit on each
        // stable frame and zeroed by every reset, so at most 4 bad frames in a row are absorbed
        // and the 5th resets.
        if (positionCounter <= 0 || graceFramesLeft <= 0) return false
        graceFramesLeft--
        if (gracePauseStart == null) {
            // Only the first frame of a bad run marks the pause, so the whole run is excluded from
            // the hold time when the timer resumes.
            gracePauseStart = clock()
        }
        // The full score is reported during a grace frame so the closeness indicator does not
        // flicker through a brief dropout.
        _closenessScore.value = 1f
        _currentInstruction.value = InstructionMessage.HOLD_STILL
        return true
    }

    /** Clock source for the stability timer; tests override for deterministic timing. */
    @VisibleForTesting
    internal var clock: () -> Long = System::currentTimeMillis

    // Delay before the manual capture button is offered
    val manualButtonDelay: Double = 5.0

    private fun resetCounters() {
        positionCounter = 0
        qualityCounter = 0
        stableStartTime = 0L
        gracePauseStart = null
        graceFramesLeft = 0
        detectionHistory.clear()
    }

    private fun resetCountersButKeepHistory() {
        positionCounter = 0
        qualityCounter = 0
        stableStartTime = 0L
        gracePauseStart = null
        graceFramesLeft = 0
    }

    private fun updateState(newState: DetectionState) {
        _state.value = newState
    }

    /** Cleanup after capture completes */
    fun cleanup() {
        // Detach callbacks before releasing the engine so a late async callback cannot reach this manager.
        detector?.onDetectionResult = null
        detector?.onInferenceLatencyMs = null
        // Read the class name before the detector is released.
        val detectorEngineClass = detector?.javaClass?.name
        // A latency event is sent only when drain returns a summary.
        latencySampler.drain()?.let { summary ->
            EventService.cameraErrorLog(
                errorType = "DETECTOR_INFERENCE_LATENCY",
                step = SessionEventStep.DOCUMENT_QUALITY_CHECK,
                component = SessionEventComponent.DOCUMENT_CAMERA,
                metadata = mapOf(
                    "detector" to "document",
                    "engine_class" to (detectorEngineClass ?: "unknown"),
                    "p50_ms" to summary.p50Ms,
                    "p95_ms" to summary.p95Ms,
                    "samples" to summary.samples,
                ),
            )
        }
        detector?.cleanup()
        detector = null
        lastBitmap = null
        resetCounters()
        isAutoDetectionEnabled = false
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[DetectionManager] Cleaned up")
    }
}
