/*
 * Sizes one camera session's preview, analysis and still streams, turns analysed frames into
 * display bitmaps, records the camera's latest 3A readbacks and takes stills. prepare must run
 * first: it builds the Plan and the first StillSizing, which configure, buildImageCapture,
 * afterBind and trackFacts all read; before it runs, applyAeRange sets nothing and the still
 * sizing has no JPEG sizes to choose from. On the stream thread, adaptFrame publishes latestFrame,
 * which canvasStill crops and trackFacts measures. The capture and device callbacks write volatile
 * readback and quality state that trackFacts reads and that buildImageCapture compares against.
 * takeStill runs the optional canvas still and the camera still in that order, and delivers
 * exactly one result.
 */
package me.didit.sdk.features.face.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Paint
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size

import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.CameraInfo
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector

import java.nio.ByteBuffer
import java.util.concurrent.Executor

import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.capture.BitmapCaptureCodec
import me.didit.sdk.features.face.capture.CameraTrackFacts
import me.didit.sdk.features.face.capture.CaptureCodec
import me.didit.sdk.features.face.capture.DecodeColor
import me.didit.sdk.features.face.capture.decodeUprightOrNull
import me.didit.sdk.features.face.capture.exifOrientationFor

/**
 * One camera session's stream and still path: sizes the preview/analysis stream and the still capture from the
 * camera's characteristics, bakes analysed frames into display bitmaps, records the latest 3A readbacks, and takes
 * stills (the camera JPEG plus an optional canvas crop of the latest frame). Pure size, frame-rate and AE-range
 * policy live in [FaceStreamGeometry]/[ChromeFrameRate]; still sizing in [StillSize].
 *
 * Fields written by camera callbacks and read elsewhere are [Volatile].
 *
 * @property stillQuality the per-camera-id JPEG-quality store, so a later session reads it back.
 */
internal class FaceStreamSession(
    private val stillQuality: StillQualityStore,
) {

    /** The resolved plan: camera id, JPEG output sizes, the selected AE target range and the static facts. */
    private class Plan(
        val cameraId: String,
        val jpegSizes: List<PixelSize>,
        val aeFpsRange: FpsRange?,
        val facts: StaticFacts,
    )

    /** Static camera characteristics reported in [trackFacts]. */
    private class StaticFacts(
        val lensFacing: Int?,
        val aeAvailableModes: List<Int>,
        val aeLockAvailable: Boolean,
        val exposureTimeRangeNs: Pair<Long, Long>?,
        val aeCompensationRange: Pair<Int, Int>?,
        val aeCompensationStep: Float?,
        val sensitivityRange: Pair<Int, Int>?,
        val awbAvailableModes: List<Int>,
        val awbLockAvailable: Boolean,
        val afAvailableModes: List<Int>,
        val flashAvailable: Boolean,
    )

    /** The view's bounds, fed by the host; crop inputs for [canvasStill]. */
    @Volatile
    private var viewWidth = 0

    /**
     * Zero until setViewSize is first called. canvasStill passes both values to
     * FaceStreamGeometry.canvasCrop, whose result decides whether any canvas still is made.
     */
    @Volatile
    private var viewHeight = 0

    /** The latest frame baked by [adaptFrame]; [canvasStill] crops from it. */
    @Volatile
    private var latestFrame: Bitmap? = null

    /** Decimates the analysed frames to 20 fps. */
    @Volatile
    private var limiter = ChromeFrameRate.Limiter(20)

    /** The still sizing, set by [prepare] and refined by [buildImageCapture] and [afterBind]. */
    @Volatile
    private var sizing: StillSizing? = null

    /**
     * The latest 3A readbacks, written by [captureFacts] on the camera's capture thread and read by [trackFacts].
     */
    @Volatile
    private var aeMode: Int? = null

    /**
     * Each readback is null until the first completed capture result and again after reset. A
     * result that lacks a key also writes null for that field.
     */
    @Volatile
    private var aeLock: Boolean? = null

    @Volatile
    private var exposureTimeNs: Long? = null

    @Volatile
    private var aeCompensation: Int? = null

    @Volatile
    private var sensitivity: Int? = null

    @Volatile
    private var awbMode: Int? = null

    @Volatile
    private var afMode: Int? = null

    /**
     * Only prepare sets this, and reset never clears it, so trackFacts keeps returning static
     * facts after a reset.
     */
    @Volatile
    private var plan: Plan? = null

    /**
     * Stream-thread-only scratch: [rgbaBitmap] copies the RGBA plane into [sourceBitmap] (rowStride/pixelStride
     * wide), and [paddedBuffer] is used when the plane's buffer is shorter than the bitmap. Both are built lazily
     * and reused.
     */
    private var sourceBitmap: Bitmap? = null
    /**
     * Neither scratch field is volatile, so adaptFrame must run on a single thread at a time.
     */
    private var paddedBuffer: ByteBuffer? = null

    /**
     * Invoked when the opened camera's still template JPEG quality differs from the one the current still capture
     * was built with, so the host can rebuild the still capture.
     */
    var onStillOutdated: (() -> Unit)? = null

    /** Forwards the view bounds so the canvas-still crop matches the displayed frame. */
    fun setViewSize(width: Int, height: Int) {
        // The two fields are written separately, so a concurrent canvasStill may read one new
        // value and one old one.
        viewWidth = width
        viewHeight = height
    }

    /**
     * Resolves the per-open plan (sizes, AE range, static facts) and the initial still sizing from the stream's
     * delivered size, and logs one summary line. [displayRotation] maps the sensor orientation through
     * [CameraInfo.getSensorRotationDegrees], which decides whether the delivered stream size is swapped.
     */
    fun prepare(cameraInfo: CameraInfo, displayRotation: Int) {
        val camera2 = Camera2CameraInfo.from(cameraInfo)
        val map = camera2.getCameraCharacteristic(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // If the camera has no stream configuration map, both size lists are empty. stillSizing
        // then has no JPEG size to select.
        val jpegSizes = map?.getOutputSizes(ImageFormat.JPEG).orEmpty().map { PixelSize(it.width, it.height) }
        val yuvSizes = map?.getOutputSizes(ImageFormat.YUV_420_888).orEmpty().map { PixelSize(it.width, it.height) }
        // The first YUV size in the preferred order stands for the native stream. It is null when
        // the camera reports no YUV sizes.
        val streamPixels = FaceStreamGeometry.preferredStreamSizes(yuvSizes).firstOrNull()
        val capabilities = camera2.getCameraCharacteristic(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
        // True only when the capabilities array contains MANUAL_SENSOR. A missing array counts as
        // false.
        val manualSensor = capabilities?.any { it == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR } == true
        // When there is no stream size, the native rate is 0. When the minimum frame duration is
        // missing, 0 is passed to nativeFrameRate.
        val nativeFps = if (streamPixels == null) 0 else {
            val duration = map?.getOutputMinFrameDuration(ImageFormat.YUV_420_888, Size(streamPixels.width, streamPixels.height)) ?: 0L
            ChromeFrameRate.nativeFrameRate(duration, manualSensor)
        }
        val aeRanges = camera2.getCameraCharacteristic(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            .orEmpty().map { FpsRange(it.lower, it.upper) }
        // Models listed in AE_RANGE_BUGGY_MODELS get a null range, so applyAeRange never sets a
        // target FPS range for them.
        val aeFpsRange = if (ChromeFrameRate.AE_RANGE_BUGGY_MODELS.contains(Build.MODEL)) null
            else ChromeFrameRate.aeTargetRange(aeRanges, nativeFps)

        // The sensor rotation relative to displayRotation decides below whether the stream's width
        // and height are swapped.
        val rotation = cameraInfo.getSensorRotationDegrees(displayRotation)
        // The plan must be assigned before stillSizing runs, because stillSizing reads the plan's
        // JPEG sizes.
        plan = Plan(camera2.cameraId, jpegSizes, aeFpsRange, staticFacts(camera2))
        val projected = streamPixels?.let { deliveredSize(it, rotation) }
        // configured is null because nothing is bound yet. afterBind fills it in from the bound
        // still capture.
        sizing = stillSizing(projected, stillQuality.get(camera2.cameraId), configured = null)

        if (SdkLogger.isEnabled) {
            Log.d("IdKit", "[FaceStreamSession] native $streamPixels @${nativeFps} fps, AE $aeFpsRange, stream $projected, still ${sizing?.selected}")
        }
    }

    /**
     * CameraX wiring for preview and analysis: one shared resolution selector (16:9 with automatic fallback,
     * sizes ordered by [FaceStreamGeometry.preferredStreamSizes]); the preview also carries the device-state and
     * capture-result callbacks, and both carry the AE target range.
     */
    fun configure(preview: Preview.Builder, analysis: ImageAnalysis.Builder) {
        // The filter goes through order(), which both reorders the sizes and drops any size that
        // preferredStreamSizes leaves out.
        val resolutionSelector = ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .setResolutionFilter { sizes, _ ->
                sizes.order(FaceStreamGeometry::preferredStreamSizes)
            }
            .build()
        preview.setResolutionSelector(resolutionSelector)
        analysis.setResolutionSelector(resolutionSelector)

        // Only the preview carries these callbacks. The 3A readbacks and the device-open quality
        // check therefore depend on the preview use case being bound.
        Camera2Interop.Extender(preview)
            .setDeviceStateCallback(deviceState)
            .setSessionCaptureCallback(captureFacts)
        // These calls do nothing unless prepare has already produced a plan with an AE range.
        applyAeRange(Camera2Interop.Extender(preview))
        applyAeRange(Camera2Interop.Extender(analysis))
    }

    /**
     * Builds the still capture in maximize-quality mode, with sizes ordered around the planned still size, the
     * stored JPEG quality (when known) and the AE target range; [customize] runs last, and the quality used is
     * recorded in the sizing.
     */
    fun buildImageCapture(customize: (ImageCapture.Builder) -> Unit): ImageCapture {
        // Takes a snapshot of sizing, so the filter and the copy below both use one value even if
        // another thread replaces the field in between.
        val current = sizing
        val stillTarget = current?.selected
        val builder = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setResolutionFilter { sizes, _ -> sizes.order { StillSize.preferenceOrder(it, stillTarget) } }
                    .build()
            )
        // This is null before prepare, or before deviceState has stored a quality for this camera
        // id. In that case the camera's own JPEG default applies.
        val quality = plan?.cameraId?.let { stillQuality.get(it) }
        val stillOption = Camera2Interop.Extender(builder)
        // JPEG_QUALITY is a Byte key. Stored values come from the template's byte, so they fit.
        if (quality != null) stillOption.setCaptureRequestOption(CaptureRequest.JPEG_QUALITY, quality.toByte())
        applyAeRange(stillOption)
        // Last, so the caller may override any default above.
        customize(builder)
        // Records the quality actually requested, with null meaning none was set; deviceState
        // compares against this value. If sizing was null, it stays null.
        sizing = current?.copy(jpegQuality = quality)
        return builder.build()
    }

    /**
     * After binding: records the still capture's bound size and re-sizes the still from the analysis stream's
     * actual delivered size. Returns true iff the selected still size changed, so the caller can re-bind.
     */
    fun afterBind(analysis: ImageAnalysis, capture: ImageCapture): Boolean {
        // This is the still size CameraX actually bound. It is null when the capture has no
        // resolution info.
        val declared = capture.resolutionInfo?.resolution?.let { PixelSize(it.width, it.height) }
        // Without analysis resolution info, only the bound still size is recorded and no rebind is
        // requested.
        val config = analysis.resolutionInfo ?: run {
            sizing = sizing?.copy(configured = declared)
            return false
        }
        val analysisSize = PixelSize(config.resolution.width, config.resolution.height)
        val deliveredSize = deliveredSize(analysisSize, config.rotationDegrees)
        // Carries forward the quality recorded by buildImageCapture, so the device-open comparison
        // stays accurate after a re-size.
        val updated = stillSizing(deliveredSize, sizing?.jpegQuality, declared)
        // The new sizing is compared with the one from prepare or the previous afterBind. Equal
        // sizes, including both null, mean no rebind.
        val rebindNeeded = updated.selected != sizing?.selected
        sizing = updated
        if (rebindNeeded && SdkLogger.isEnabled) {
            Log.w("IdKit", "[FaceStreamSession] analysis bound at $analysisSize, still re-sized to ${updated.selected}")
        }
        return rebindNeeded
    }

    /**
     * Stream-thread entry: decimates by frame rate before any bitmap work, crops, scales and rotates the frame
     * into its adapted size, publishes it as the latest frame and returns it. Null = decimated frame.
     */
    fun adaptFrame(image: ImageProxy): Bitmap? {
        // The CameraX timestamp, in nanoseconds, is passed to the limiter in microseconds.
        // Dropping frames first avoids copying pixels that would be thrown away.
        if (limiter.drop(image.imageInfo.timestamp / 1000)) return null

        // adapt returns the crop rectangle taken from the native frame and the size that crop is
        // scaled to.
        val (crop, inputSize) = FaceStreamGeometry.adapt(PixelSize(image.width, image.height))
        // The bitmap is rowStride/pixelStride wide, which can exceed image.width. That is why the
        // uncropped test below compares against frame.width.
        var frame = rgbaBitmap(image)
        val rotation = image.imageInfo.rotationDegrees
        val scaled = inputSize.width != crop.width || inputSize.height != crop.height
        // A row stride wider than the image makes this false even for a full-width crop. That
        // forces the copying branch, which drops the padding columns.
        val uncropped = crop.x == 0 && crop.y == 0 && crop.width == frame.width && crop.height == frame.height

        // The fast path applies only when no scaling, rotation or crop is needed.
        if (!scaled && rotation == 0 && uncropped) {
            // The source bitmap itself is published, so the next frame must not write into it.
            sourceBitmap = null
        } else {
            val transform = Matrix()
            if (scaled) {
                // For example, a 1280x720 crop with a 640x360 input size scales by 0.5 on both
                // axes.
                transform.postScale(inputSize.width.toFloat() / crop.width, inputSize.height.toFloat() / crop.height)
            }
            // Rotation is applied after scaling. createBitmap places the transformed region into a
            // bitmap sized to its bounds, so a 90-degree turn of 640x360 yields 360x640.
            if (rotation != 0) transform.postRotate(rotation.toFloat())
            // Filtering is requested only when scaling. Crops and quarter-turn rotations map
            // pixels one to one.
            frame = Bitmap.createBitmap(
                frame, crop.x, crop.y, crop.width, crop.height,
                transform, scaled
            )
        }
        // Published as a volatile write, so canvasStill and trackFacts on other threads see a
        // fully built bitmap.
        latestFrame = frame
        return frame
    }

    /** True once [adaptFrame] has published a frame. */
    val hasFrame: Boolean get() = latestFrame != null

    /**
     * Crops the latest frame to the view's canvas and encodes it as JPEG; null when there is no frame or no valid
     * crop. With [chromeCodec], the bitmap returned is the one decoded back from that codec's JPEG.
     */
    fun canvasStill(chromeCodec: CaptureCodec<Bitmap>?): CanvasStill? {
        // Reads the field once, so a frame published during the crop cannot change which bitmap is
        // used.
        val frame = latestFrame ?: return null

        val captureCrop = FaceStreamGeometry.canvasCrop(
            frame.width, frame.height,
            viewWidth, viewHeight
        ) ?: return null
        val outputWidth = captureCrop.canvasWidth
        val outputHeight = captureCrop.canvasHeight
        // Guards against a degenerate canvas size, which Bitmap.createBitmap would reject.
        if (outputWidth <= 0 || outputHeight <= 0) return null
        val crop = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(crop)
        // Translating by the negative offset moves the frame's region at (sx, sy) to the canvas
        // origin. For example, sx 100 shifts the frame 100 px left, so frame column 100 lands at x
        // 0.
        canvas.drawBitmap(frame, Matrix().apply { setTranslate(-captureCrop.sx.toFloat(), -captureCrop.sy.toFloat()) }, Paint(Paint.FILTER_BITMAP_FLAG))

        return if (chromeCodec == null) {
            // No codec: keep the raw cropped bitmap and encode it once.
            val bytes = BitmapCaptureCodec.encodeJpeg(crop, CANVAS_JPEG_QUALITY)
            CanvasStill(crop, bytes, outputWidth, outputHeight, captureCrop, isChromeEncoded = false)
        } else {
            // Encode through the given codec and return the decoded JPEG, so the bitmap matches the bytes.
            val bytes = chromeCodec.encodeJpeg(crop, CANVAS_JPEG_QUALITY.toDouble())
            // The decoded copy replaces the crop, so the crop's pixel memory is released at once.
            crop.recycle()
            // A JPEG that fails to decode yields null rather than an exception.
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
            CanvasStill(decoded, bytes, outputWidth, outputHeight, captureCrop, isChromeEncoded = true)
        }
    }

    /**
     * On [executor]: optionally builds the canvas still, then takes the camera still and delivers one [FaceStill]
     * carrying the result or the failure. A canvas failure delivers ERROR, a missing [capture] UNAVAILABLE.
     */
    fun takeStill(
        capture: ImageCapture?,
        executor: Executor,
        canvasCodec: CaptureCodec<Bitmap>?,
        withCanvas: Boolean,
        deliver: (FaceStill) -> Unit,
    ) {
        // The start time is taken on the calling thread, before the task is queued on the
        // executor.
        val startedAt = SystemClock.elapsedRealtime()
        executor.execute {
            var canvas: CanvasStill? = null
            if (withCanvas) {
                // Only a thrown exception or out-of-memory error counts as a failure. A null
                // canvas still leaves canvas null and the camera still goes ahead.
                val failure = guarded { canvas = canvasStill(canvasCodec) }
                if (failure != null) {
                    if (SdkLogger.isEnabled) Log.e("IdKit", "[FaceStreamSession] canvas still failed: $failure")
                    // A canvas failure ends the request: no camera still is taken.
                    deliver(FaceStill(null, null, 0, failure, null, startedAt, null, StillOutcome.ERROR))
                    return@execute
                }
            }

            // UNAVAILABLE still carries any canvas still already built.
            if (capture == null) {
                deliver(FaceStill(null, null, 0, null, canvas, startedAt, null, StillOutcome.UNAVAILABLE))
                return@execute
            }

            // The capture callbacks run on the same executor.
            capture.takePicture(executor, object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    val capturedAt = SystemClock.elapsedRealtime()
                    val rotation = image.imageInfo.rotationDegrees
                    var jpeg: ByteArray? = null
                    var bitmap: Bitmap? = null
                    val failure = guarded {
                        // use closes the proxy after the JPEG bytes have been copied out of plane
                        // 0, from the buffer's current position.
                        jpeg = image.use { proxy ->
                            val buffer = proxy.planes[0].buffer
                            ByteArray(buffer.remaining()).also { buffer.get(it) }
                        }
                        // checkNotNull is needed because a var assigned inside a lambda cannot be
                        // smart-cast. The EXIF orientation from the rotation makes the decoded
                        // bitmap upright.
                        bitmap = decodeUprightOrNull(checkNotNull(jpeg), exifOrientationFor(rotation), DecodeColor.SRGB)
                            ?: error("Camera JPEG did not decode")
                    }
                    // If decoding fails after the copy, the JPEG bytes are still delivered,
                    // alongside the failure and FAILED.
                    val outcome = if (failure == null) StillOutcome.TAKEN else StillOutcome.FAILED
                    deliver(FaceStill(bitmap, jpeg, rotation, failure, canvas, startedAt, capturedAt, outcome))
                }

                override fun onError(exception: ImageCaptureException) {
                    // A capture error carries rotation 0 and no capture time, but keeps the canvas
                    // still.
                    deliver(FaceStill(null, null, 0, exception, canvas, startedAt, null, StillOutcome.FAILED))
                }
            })
        }
    }

    /** The session's camera facts and latest readbacks; null before [prepare]. */
    fun trackFacts(): CameraTrackFacts? {
        val plan = plan ?: return null
        val facts = plan.facts
        // Both frame dimensions are null before the first adapted frame and after reset.
        val frame = latestFrame
        // 20.0 is a fixed value matching the limiter's 20, not a measured rate.
        return CameraTrackFacts(
            frame?.width,
            frame?.height,
            20.0,
            facts.lensFacing,
            facts.aeAvailableModes,
            facts.aeLockAvailable,
            aeMode,
            aeLock,
            facts.exposureTimeRangeNs,
            exposureTimeNs,
            facts.aeCompensationRange,
            facts.aeCompensationStep,
            aeCompensation,
            facts.sensitivityRange,
            sensitivity,
            facts.awbAvailableModes,
            facts.awbLockAvailable,
            awbMode,
            facts.afAvailableModes,
            afMode,
            plan.jpegSizes.map { it.width to it.height },
            facts.flashAvailable,
        )
    }

    /** Drops the live frame, the frame-rate state, and the latest readbacks. */
    fun reset() {
        // The plan, sizing and scratch bitmap are kept, so a reset session can go on streaming and
        // sizing stills.
        latestFrame = null
        // A new limiter means the first frame after reset is not judged against timestamps from
        // before the reset.
        limiter = ChromeFrameRate.Limiter(20)
        aeMode = null
        aeLock = null
        exposureTimeNs = null
        aeCompensation = null
        sensitivity = null
        awbMode = null
        afMode = null
    }

    /**
     * Copies the image's RGBA plane into the reused source bitmap (rowStride/pixelStride wide). When the plane's
     * buffer is shorter than the bitmap, it is first copied into a bitmap-sized buffer.
     */
    private fun rgbaBitmap(image: ImageProxy): Bitmap {
        val plane = image.planes[0]
        // The pixel width comes from the stride, e.g. rowStride 2560 with pixelStride 4 gives 640.
        val width = plane.rowStride / plane.pixelStride
        // The scratch bitmap is reused only when both dimensions match. Otherwise a new one is
        // allocated and kept.
        val source = sourceBitmap?.takeIf { it.width == width && it.height == image.height }
            ?: Bitmap.createBitmap(width, image.height, Bitmap.Config.ARGB_8888).also { sourceBitmap = it }

        val buffer = plane.buffer
        // copyPixelsFromBuffer needs at least byteCount bytes remaining, or it throws. The direct
        // path is taken only when that holds.
        if (buffer.remaining() >= source.byteCount) {
            source.copyPixelsFromBuffer(buffer)
            return source
        }

        // The padded buffer is reused only when its capacity equals the bitmap's byte count.
        val padded = paddedBuffer?.takeIf { it.capacity() == source.byteCount } ?: ByteBuffer.allocate(source.byteCount).also { paddedBuffer = it }
        // clear resets the position to zero. Bytes past the copied plane are zeros from allocation
        // or are left over from an earlier frame.
        padded.clear()
        padded.put(buffer)
        // rewind returns the position to zero, so the pixel copy reads from the start.
        padded.rewind()
        source.copyPixelsFromBuffer(padded)
        return source
    }

    /** Records the 3A values of every completed capture result. */
    private val captureFacts = object : CameraCaptureSession.CaptureCallback() {
        // Runs on the camera thread for every completed request. The fields are written one by
        // one, so a reader may combine values from two consecutive results.
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            aeMode = result[CaptureResult.CONTROL_AE_MODE]
            aeLock = result[CaptureResult.CONTROL_AE_LOCK]
            exposureTimeNs = result[CaptureResult.SENSOR_EXPOSURE_TIME]
            aeCompensation = result[CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION]
            sensitivity = result[CaptureResult.SENSOR_SENSITIVITY]
            awbMode = result[CaptureResult.CONTROL_AWB_MODE]
            afMode = result[CaptureResult.CONTROL_AF_MODE]
        }
    }

    /**
     * On device open, reads the still-capture template's JPEG quality, stores it under the camera id, and calls
     * [onStillOutdated] if it differs from the quality the current still capture was built with.
     */
    private val deviceState = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            var defaultQuality: Int? = null
            try {
                // Building the template request can throw. Any failure is logged and treated as an
                // unknown quality.
                defaultQuality = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE).get(CaptureRequest.JPEG_QUALITY)?.toInt()
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.w("IdKit", "[FaceStreamSession] still template JPEG quality unreadable: ${e.message}")
            }
            // With no readable quality, nothing is stored and no rebuild is signalled.
            if (defaultQuality == null) return

            stillQuality.put(camera.id, defaultQuality)
            // Falls back to 100 when the sizing holds no quality. For example, a template quality
            // of 95 against the fallback of 100 fires onStillOutdated.
            val builtWith = sizing?.jpegQuality ?: CAMERAX_JPEG_QUALITY
            if (builtWith != defaultQuality) onStillOutdated?.invoke()
        }

        // Disconnection and errors need no handling here.
        override fun onDisconnected(camera: CameraDevice) {}
        override fun onError(camera: CameraDevice, error: Int) {}
    }

    /** Sets the plan's AE target FPS range, if any, as a capture-request option. */
    private fun applyAeRange(extender: Camera2Interop.Extender<*>) {
        // Does nothing before prepare, or when the plan holds no range.
        plan?.aeFpsRange?.let { range ->
            extender.setCaptureRequestOption(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(range.lower, range.upper))
        }
    }

    /**
     * Returns the capabilities over the plan's JPEG sizes, a requested size derived from the
     * stream (null when there is no stream), and the JPEG size selected from those two.
     * jpegQuality and configured pass through unchanged.
     */
    private fun stillSizing(
        stream: PixelSize?,
        jpegQuality: Int?,
        configured: PixelSize?,
    ): StillSizing {
        val plan = plan
        // Before prepare, both StillSize calls see an empty size list.
        val capabilities = StillSize.capabilities(plan?.jpegSizes ?: emptyList())
        val requested = stream?.let { StillSize.request(it.width, it.height, capabilities) }
        return StillSizing(capabilities, requested, StillSize.select(plan?.jpegSizes ?: emptyList(), requested), configured, jpegQuality)
    }

    private fun staticFacts(camera2: Camera2CameraInfo): StaticFacts {
        // Turns a failing lookup into null, so one unreadable key cannot abort prepare.
        fun <T> read(key: CameraCharacteristics.Key<T>): T? = try {
            camera2.getCameraCharacteristic(key)
        } catch (e: Exception) {
            null
        }
        // A missing boolean key reads as false, and a missing list reads as empty.
        return StaticFacts(
            lensFacing = read(CameraCharacteristics.LENS_FACING),
            aeAvailableModes = read(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)?.toList().orEmpty(),
            aeLockAvailable = read(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE) == true,
            exposureTimeRangeNs = read(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)?.let { it.lower to it.upper },
            aeCompensationRange = read(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)?.let { it.lower to it.upper },
            aeCompensationStep = read(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toFloat(),
            sensitivityRange = read(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.let { it.lower to it.upper },
            awbAvailableModes = read(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)?.toList().orEmpty(),
            awbLockAvailable = read(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE) == true,
            afAvailableModes = read(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)?.toList().orEmpty(),
            flashAvailable = read(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true,
        )
    }

    /**
     * The helpers here keep no session state. deliveredSize is the only non-private one.
     */
    companion object {
        /** Still JPEG quality assumed when no quality has been recorded in the sizing. */
        private const val CAMERAX_JPEG_QUALITY = 100

        /** Canvas-still JPEG quality. */
        private const val CANVAS_JPEG_QUALITY = 1.0

        /** Runs [block], returning the exception or out-of-memory error it threw, or null. */
        private inline fun guarded(block: () -> Unit): Throwable? = try {
            // Only Exception and OutOfMemoryError are caught. Other errors propagate to the
            // caller.
            block()
            null
        } catch (e: Exception) {
            e
        } catch (e: OutOfMemoryError) {
            e
        }

        /** The adapted stream size for a native size, swapped when the rotation is a quarter turn. */
        fun deliveredSize(native: PixelSize, rotationDegrees: Int): PixelSize {
            // Takes only the target size from adapt; the crop rectangle is not needed here.
            val adapted = FaceStreamGeometry.adapt(native).second
            // An adapted 640x360 at 90 or 270 degrees becomes 360x640, and stays 640x360 at 0 or
            // 180. A value of -90 also swaps, since -90 % 180 is not zero.
            return if (rotationDegrees % 180 != 0) PixelSize(adapted.height, adapted.width) else adapted
        }

        /** Reorders (and filters) CameraX sizes by a rule over [PixelSize]s. */
        private fun List<Size>.order(rule: (List<PixelSize>) -> List<PixelSize>): List<Size> {
            // Duplicate pixel sizes keep the last Size. Sizes the rule returns that were not in
            // the input are dropped by mapNotNull.
            val bySize = associateBy { PixelSize(it.width, it.height) }
            return rule(bySize.keys.toList()).mapNotNull { bySize[it] }
        }
    }
}
