package me.didit.sdk.features.document.camera

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import android.view.View
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import me.didit.sdk.core.integrity.CaptureIntegrityMonitor
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.camera.CanvasStill
import me.didit.sdk.features.face.camera.FaceStill
import me.didit.sdk.features.face.camera.FaceStreamSession
import me.didit.sdk.features.face.camera.PreferencesStillQualityStore
import me.didit.sdk.features.face.capture.CameraTrackFacts
import me.didit.sdk.features.face.capture.CaptureCodec

/**
 * Camera manager using CameraX.
 * Handles camera session, photo capture, and video frame processing.
 */
class CameraManager(
    private val context: Context,
    private val cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA,
    val isFrontCamera: Boolean = cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA,
    private val physicalCameraId: String? = null,
    private val unmirrorFrontPreview: Boolean = false,
    /**
     * Create a face-stream session used for face capture.
     */
    faceStream: Boolean = false,
) {
    /**
     * Face-stream session. Non-null only when [faceStream] was requested.
     */
    private val face = if (faceStream) FaceStreamSession(PreferencesStillQualityStore(context)) else null

    // Keeps the face session's view size in sync with the preview's size.
    private val viewSizeListener =
        View.OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            face?.setViewSize(view.width, view.height)
        }

    /**
     * One thread runs the analyzer, photo callbacks and face stills in order, so a slow frame
     * holds back the next one. cleanup() shuts it down.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    // Camera components
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null

    // The preview being streamed — used to snapshot the on-screen frame.
    private var attachedPreviewView: PreviewView? = null

    // Lifecycle owner + viewport captured at first bind. Held so the face
    // still can be rebound later.
    private var boundLifecycleOwner: LifecycleOwner? = null
    private var boundViewPort: ViewPort? = null
    /**
     * Set while a rebind task is queued, so repeated requests collapse into one. It is only read
     * and written on the main thread.
     */
    private var isStillRebindPending = false

    // Frame processing callback (bitmap + timestamp ms + source dims + rotation)
    @Volatile
    var frameHandler: ((Bitmap, Long, Float, Float, Int) -> Unit)? = null
    @Volatile
    var isFrameProcessingEnabled = false

    // State
    private val _isFlashEnabled = MutableStateFlow(false)
    val isFlashEnabled: StateFlow<Boolean> = _isFlashEnabled.asStateFlow()

    private val _hasFlashUnit = MutableStateFlow(false)
    val hasFlashUnit: StateFlow<Boolean> = _hasFlashUnit.asStateFlow()

    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized.asStateFlow()

    // First real frame reached the preview surface.
    private val _isFirstFrameReceived = MutableStateFlow(false)
    val isFirstFrameReceived: StateFlow<Boolean> = _isFirstFrameReceived.asStateFlow()

    // A face frame was delivered to the frame handler.
    private val _hasFaceFrame = MutableStateFlow(false)
    val hasFaceFrame: StateFlow<Boolean> = _hasFaceFrame.asStateFlow()

    // Current zoom state of the bound camera.
    private val _zoomState = MutableStateFlow<ZoomState?>(null)
    val zoomState: StateFlow<ZoomState?> = _zoomState.asStateFlow()

    // Camera fault code (e.g. CameraState.ERROR_CAMERA_IN_USE) → full-screen overlay.
    private val _cameraError = MutableStateFlow<Int?>(null)
    val cameraError: StateFlow<Int?> = _cameraError.asStateFlow()

    /**
     * Start camera session and bind to lifecycle.
     */
    fun setupAndStartSession(
        lifecycleOwner: LifecycleOwner,
        previewView: PreviewView,
        onError: (Exception) -> Unit = {}
    ) {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        cameraProviderFuture.addListener({
            try {
                // The listener runs only after the future completes, so get() does not block. It
                // throws if the provider failed to initialize, and the catch below reports that
                // through onError.
                val provider = cameraProviderFuture.get()
                cameraProvider = provider
                // Integrity checks begin with the session so they see the first frames.
                beginIntegritySession(provider)

                // Prepare the face session for the selected camera before building use cases.
                face?.let { session ->
                    val info = cameraSelector.filter(provider.availableCameraInfos).firstOrNull()
                        ?: throw IllegalStateException("No camera matches the selector")
                    // The view can still be 0x0 before layout. viewSizeListener sends the real
                    // size once layout runs.
                    session.setViewSize(previewView.width, previewView.height)
                    // Falls back to ROTATION_0 while the view is not attached to a display.
                    session.prepare(info, previewView.display?.rotation ?: Surface.ROTATION_0)
                    // Rebind the still when the session reports it outdated.
                    session.onStillOutdated = {
                        // The outdated callback may fire off the main thread. rebindFaceStill
                        // posts its own work to the main executor again, so bursts are coalesced
                        // there.
                        ContextCompat.getMainExecutor(context).execute { rebindFaceStill() }
                    }
                }

                // Preview use case.
                val previewBuilder = Preview.Builder()
                    .apply { applyPhysicalCameraId(this) }

                // Image capture use case; the face session supplies its own when present.
                imageCapture = face?.buildImageCapture { applyPhysicalCameraId(it) }
                    ?: ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                        .apply { applyPhysicalCameraId(this) }
                        .build()

                // Image analysis use case for frame processing
                imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    .apply { applyPhysicalCameraId(this) }
                    .apply { face?.configure(previewBuilder, this) }
                    // Feed capture results to the integrity monitor.
                    .also { Camera2Interop.Extender(it).setSessionCaptureCallback(CaptureIntegrityMonitor.captureCallback) }
                    .build()
                    .also { analysis ->
                        analysis.setAnalyzer(cameraExecutor) { imageProxy ->
                            CaptureIntegrityMonitor.onFrame(imageProxy.imageInfo.timestamp)
                            // When a face session exists, every frame goes through
                            // processFaceFrame, which closes it. The return skips the close
                            // further down.
                            val session = face
                            if (session != null) {
                                processFaceFrame(session, imageProxy)
                                return@setAnalyzer
                            }
                            if (isFrameProcessingEnabled && frameHandler != null) {
                                try {
                                    // The analysis output is single-plane RGBA_8888, so plane 0
                                    // fills a bitmap of the same size.
                                    val sourceBitmap = Bitmap.createBitmap(
                                        imageProxy.width, imageProxy.height, Bitmap.Config.ARGB_8888
                                    )
                                    imageProxy.use {
                                        sourceBitmap.copyPixelsFromBuffer(imageProxy.planes[0].buffer)
                                    }

                                    // Rotate into display orientation.
                                    val rotationDegrees = imageProxy.imageInfo.rotationDegrees
                                    val matrix = Matrix()
                                    if (rotationDegrees != 0) {
                                        // Rotation comes first, then the mirror. The flip is
                                        // therefore horizontal in display orientation, not in
                                        // sensor orientation.
                                        matrix.postRotate(rotationDegrees.toFloat())
                                    }
                                    // Mirror front frames unless the preview is un-mirrored.
                                    if (isFrontCamera && !unmirrorFrontPreview) {
                                        matrix.postScale(-1f, 1f)
                                    }
                                    // With no rotation and no mirror, the source bitmap is passed
                                    // on as is, with no copy.
                                    val bitmap = if (matrix.isIdentity) sourceBitmap else Bitmap.createBitmap(
                                        sourceBitmap, 0, 0, sourceBitmap.width, sourceBitmap.height, matrix, false
                                    )

                                    // Source dims are post-rotation.
                                    frameHandler?.invoke(
                                        bitmap, SystemClock.uptimeMillis(),
                                        bitmap.width.toFloat(), bitmap.height.toFloat(), 0
                                    )
                                } catch (e: Exception) {
                                    // Buffer conversion failed — skip the frame, don't crash the analyzer.
                                }
                            }
                            // Releases frames that were not processed. With
                            // STRATEGY_KEEP_ONLY_LATEST, a frame that is never closed stops new
                            // frames from arriving.
                            imageProxy.close()
                        }
                    }
                // Built only now, after the face session's configure has set up its builder too.
                preview = previewBuilder
                    .build()
                    .also { it.setSurfaceProvider(previewView.surfaceProvider) }

                // Bind use cases to lifecycle (wrap in a UseCaseGroup when a viewport is set).
                val selector = cameraSelector
                // Clears whatever this provider had bound before, so a repeated setup does not
                // stack use cases on the camera.
                cameraProvider?.unbindAll()
                val viewPort = previewView.viewPort
                // Binding inside a UseCaseGroup with the preview's viewport gives all three use
                // cases the same crop. capturePhoto relies on this when it returns image.cropRect.
                camera = if (viewPort != null) {
                    val group = UseCaseGroup.Builder()
                        .setViewPort(viewPort)
                        .addUseCase(preview!!)
                        .addUseCase(imageCapture!!)
                        .addUseCase(imageAnalysis!!)
                        .build()
                    // bindToLifecycle throws if the camera cannot support this combination of use
                    // cases. The outer catch sends that to onError.
                    cameraProvider?.bindToLifecycle(lifecycleOwner, selector, group)
                } else {
                    cameraProvider?.bindToLifecycle(
                        lifecycleOwner, selector, preview, imageCapture, imageAnalysis
                    )
                }

                // Report whether the camera has a flash unit
                _hasFlashUnit.value = camera?.cameraInfo?.hasFlashUnit() == true
                // Set only after a successful bind. rebindFaceStill refuses to run while this is
                // false.
                _isInitialized.value = true

                // Flip the front preview when un-mirroring is requested. A negative scaleX
                // marks the view as mirrored for capturePreviewBitmap.
                previewView.scaleX = if (isFrontCamera && unmirrorFrontPreview) -1f else 1f
                attachedPreviewView = previewView

                face?.let { session ->
                    boundLifecycleOwner = lifecycleOwner
                    boundViewPort = viewPort
                    previewView.addOnLayoutChangeListener(viewSizeListener)
                    // Start the session; rebind the still if it needs resizing.
                    if (session.afterBind(imageAnalysis!!, imageCapture!!)) {
                        rebindFaceStill()
                    }
                }

                // Expose zoom changes.
                camera?.cameraInfo?.zoomState?.observe(lifecycleOwner) { state ->
                    _zoomState.value = state
                }

                // Camera fault → overlay.
                camera?.cameraInfo?.cameraState?.observe(lifecycleOwner) { state ->
                    if (state.type == CameraState.Type.OPEN) _cameraError.value = null
                    else state.error?.let { _cameraError.value = it.code }
                }

                // Flag the first frame that actually reaches the surface —
                // not session start, which fires before any frame is drawn.
                previewView.previewStreamState.observe(lifecycleOwner) { state ->
                    if (state == PreviewView.StreamState.STREAMING && !_isFirstFrameReceived.value) {
                        // Set only once per session. stopSession resets it, so later STREAMING
                        // events do not emit again.
                        _isFirstFrameReceived.value = true
                        if (SdkLogger.isEnabled) Log.d("DiditSDK", "[CameraManager] First preview frame received")
                    }
                }

                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[CameraManager] Camera initialized successfully")
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[CameraManager] Failed to initialize camera: ${e.message}")
                onError(e)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Capture photo from preview.
     */
    fun capturePhoto(onCaptured: (Bitmap?, Rect?) -> Unit) {
        // imageCapture stays null until the asynchronous setup has bound the camera, so a capture
        // requested earlier returns (null, null).
        val capture = imageCapture ?: run {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[CameraManager] ImageCapture not initialized")
            onCaptured(null, null)
            return
        }

        capture.takePicture(cameraExecutor, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) {
                val bitmap = imageProxyToBitmap(image)
                // Map the viewport crop-rect into rotated-bitmap space.
                val cropRect = rotateCropRect(
                    image.cropRect, image.imageInfo.rotationDegrees, image.width, image.height,
                )
                // The crop rect, rotation and size are read before close(), because the proxy
                // cannot be read after that.
                image.close()
                // Both the success and failure paths hand their result to the caller on the main
                // thread.
                ContextCompat.getMainExecutor(context).execute {
                    onCaptured(bitmap, cropRect)
                }
            }

            override fun onError(exception: ImageCaptureException) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[CameraManager] Photo capture failed: ${exception.message}")
                ContextCompat.getMainExecutor(context).execute {
                    onCaptured(null, null)
                }
            }
        })
    }

    /**
     * Capture a face-stream still.
     * Requires [faceStream] = true at construction.
     */
    internal fun captureFaceStill(
        withCanvas: Boolean,
        chromeCodec: CaptureCodec<Bitmap>? = null,
        onResult: (FaceStill) -> Unit,
    ) {
        // Throws IllegalStateException when the manager was built without faceStream.
        val session = checkNotNull(face) { "captureFaceStill needs faceStream = true" }
        session.takeStill(imageCapture, cameraExecutor, chromeCodec, withCanvas) { still ->
            ContextCompat.getMainExecutor(context).execute { onResult(still) }
        }
    }

    /** The face session's canvas still, or null without a face stream. */
    internal fun canvasStill(chromeCodec: CaptureCodec<Bitmap>? = null): CanvasStill? =
        face?.canvasStill(chromeCodec)

    /**
     * Camera track facts from the face-stream session; null without one.
     */
    internal fun trackFacts(): CameraTrackFacts? = face?.trackFacts()

    /**
     * Adapt one analysis frame through the face session and hand it to
     * [frameHandler]. The frame is always closed.
     */
    private fun processFaceFrame(session: FaceStreamSession, imageProxy: ImageProxy) {
        imageProxy.use {
            // Skip frames while nothing consumes them.
            val handler = frameHandler
            // Returning inside use still closes the frame. The imageProxy.use block guarantees
            // that.
            if (!isFrameProcessingEnabled || handler == null) return

            try {
                // If the session yields no bitmap, the frame is dropped and hasFaceFrame stays
                // unchanged.
                val bitmap = session.adaptFrame(it) ?: return
                if (!_hasFaceFrame.value) _hasFaceFrame.value = true
                handler(
                    bitmap, SystemClock.uptimeMillis(),
                    bitmap.width.toFloat(), bitmap.height.toFloat(), 0,
                )
            } catch (e: Exception) {
                // Frame could not be adapted — skip it, don't crash the analyzer.
                if (SdkLogger.isEnabled) Log.d("DiditSDK", "[CameraManager] face frame skipped: ${e.message}")
            } catch (e: OutOfMemoryError) {
                if (SdkLogger.isEnabled) Log.w("DiditSDK", "[CameraManager] face frame skipped, out of memory")
            }
        }
    }

    /** Start the capture integrity session for the selected camera; failures are ignored. */
    private fun beginIntegritySession(provider: ProcessCameraProvider) {
        // cameraId is null when no camera matches or the Camera2 lookup fails. begin is still
        // called with that null.
        val cameraId = runCatching {
            cameraSelector.filter(provider.availableCameraInfos)
                .firstOrNull()?.let { Camera2CameraInfo.from(it).cameraId }
        }.getOrNull()
        runCatching { CaptureIntegrityMonitor.begin(context, cameraId, physicalCameraId) }
    }

    /**
     * Rebind just the still with a freshly built capture. Coalesced and
     * main-thread confined (posted to the main executor); on failure it
     * tries to rebind the previous still.
     */
    private fun rebindFaceStill() {
        if (isStillRebindPending) return
        isStillRebindPending = true
        ContextCompat.getMainExecutor(context).execute {
            // The flag is cleared when the task starts, so a request made during this rebind
            // queues one more.
            isStillRebindPending = false
            val session = face ?: return@execute
            val provider = cameraProvider ?: return@execute
            val owner = boundLifecycleOwner ?: return@execute
            val oldStill = imageCapture ?: return@execute
            val analysis = imageAnalysis ?: return@execute
            // A stopped session (after stopSession) is never rebound.
            if (!_isInitialized.value) return@execute

            val rebound = session.buildImageCapture { applyPhysicalCameraId(it) }
            try {
                // The old still is unbound first, so only one ImageCapture is ever bound to the
                // owner.
                provider.unbind(oldStill)
                // Binding a group that holds only the still adds it next to the preview and
                // analysis that are still bound, and returns the same camera.
                camera = provider.bindToLifecycle(owner, cameraSelector, stillGroup(rebound))
                // The field changes only after the bind succeeds. The catch below decides what it
                // holds on failure.
                imageCapture = rebound
                session.afterBind(analysis, rebound)
                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[CameraManager] face still rebound")
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[CameraManager] face still rebind failed: ${e.message}")
                // The bind failed, so the still may have been unbound even
                // though it is needed. Re-bind the previous still as a fallback;
                // clear the reference only if that recovery fails too, so no call
                // site ever operates on an unbound ImageCapture.
                imageCapture = runCatching {
                    provider.bindToLifecycle(owner, cameraSelector, stillGroup(oldStill))
                    oldStill
                }.getOrNull()
            }
        }
    }

    /** A still-only use-case group, carrying the captured viewport when present. */
    private fun stillGroup(still: ImageCapture): UseCaseGroup {
        val builder = UseCaseGroup.Builder().addUseCase(still)
        // The original viewport is reused, so the new still gets the same crop as the preview.
        boundViewPort?.let { builder.setViewPort(it) }
        return builder.build()
    }

    /**
     * Rotate the un-rotated-buffer crop [rect] into the rotated-bitmap frame:
     * rotate both rects, normalize the crop back to (0,0), round to whole pixels.
     */
    private fun rotateCropRect(rect: Rect, rotationDegrees: Int, width: Int, height: Int): Rect? {
        // An empty crop, or a zero or negative size, gives null.
        if (rect.isEmpty || width <= 0 || height <= 0) return null
        val m = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        val crop = RectF(rect)
        val image = RectF(0f, 0f, width.toFloat(), height.toFloat())
        m.mapRect(crop)
        m.mapRect(image)
        // Example: a 640x480 buffer at 90°. The crop (100,50,300,150) maps to (-150,100,-50,300)
        // and the image to (-480,0,0,640). Offsetting by 480 gives (330,100,430,300) inside the
        // rotated 480x640 bitmap.
        crop.offset(-image.left, -image.top)
        return Rect().apply { crop.round(this) }
    }

    /**
     * Pin the use case to [physicalCameraId] when one is set (API 28+).
     */
    private fun <T> applyPhysicalCameraId(builder: T) {
        val id = physicalCameraId ?: return
        // Physical camera ids are only honored from API 28. Below that the id is ignored and the
        // logical camera is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        // Builders of any other type are left unchanged.
        when (builder) {
            is Preview.Builder -> Camera2Interop.Extender(builder).setPhysicalCameraId(id)
            is ImageCapture.Builder -> Camera2Interop.Extender(builder).setPhysicalCameraId(id)
            is ImageAnalysis.Builder -> Camera2Interop.Extender(builder).setPhysicalCameraId(id)
        }
    }

    /**
     * Toggle flash.
     */
    fun toggleTorch() {
        val currentCamera = camera ?: return
        // Without a flash unit the toggle does nothing and isFlashEnabled keeps its value.
        if (currentCamera.cameraInfo.hasFlashUnit()) {
            // The flow is flipped at once, without waiting for enableTorch's future, so it can
            // show "on" even if the torch command fails.
            val newState = !_isFlashEnabled.value
            currentCamera.cameraControl.enableTorch(newState)
            _isFlashEnabled.value = newState
            if (SdkLogger.isEnabled) Log.d("DiditSDK", "[CameraManager] Torch ${if (newState) "enabled" else "disabled"}")
        }
    }

    /**
     * Apply [ratio] then run [onComplete] once the zoom settles.
     * Completes immediately if no camera is bound, and also when the call fails.
     */
    fun setZoomRatio(ratio: Float, onComplete: () -> Unit) {
        val currentCamera = camera ?: run { onComplete(); return }
        val future = currentCamera.cameraControl.setZoomRatio(ratio)
        // The listener runs on the main thread, so onComplete always runs there when a camera is
        // bound.
        future.addListener({
            // Log a failed zoom, but always complete.
            try {
                future.get()
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.w("DiditSDK", "[CameraManager] failed to apply zoom ratio: ${e.message}")
            }
            // Runs after both success and failure, so callers waiting on the zoom never hang.
            onComplete()
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Snapshot of the attached preview, flipped to match a mirrored view.
     * Null when no preview is attached or no frame has rendered yet.
     */
    fun capturePreviewBitmap(): Bitmap? {
        val pv = attachedPreviewView ?: return null
        // PreviewView.bitmap is null until a frame has been rendered.
        val bmp = pv.bitmap ?: return null
        // A negative scaleX mirrors the view; flip the snapshot to match.
        if (pv.scaleX >= 0f) return bmp
        val m = Matrix().apply { postScale(-1f, 1f) }
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, false)
    }

    /**
     * Stop camera session.
     */
    fun stopSession() {
        try {
            // Use cases are unbound first. All published state is then reset, so a new setup
            // starts from "not initialized" and "no first frame".
            cameraProvider?.unbindAll()
            _isInitialized.value = false
            _isFirstFrameReceived.value = false
            _hasFaceFrame.value = false
            _isFlashEnabled.value = false
            _zoomState.value = null
            _cameraError.value = null
            // The listener is removed before the view reference is dropped, so the preview no
            // longer calls into the face session.
            attachedPreviewView?.removeOnLayoutChangeListener(viewSizeListener)
            attachedPreviewView = null
            boundLifecycleOwner = null
            boundViewPort = null
            face?.reset()
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[CameraManager] Camera session stopped")
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[CameraManager] Error stopping camera: ${e.message}")
        }
    }

    /**
     * Clean up resources.
     */
    fun cleanup() {
        // Processing is switched off first, so frames still in flight on the analyzer thread are
        // skipped before the session stops.
        isFrameProcessingEnabled = false
        frameHandler = null
        stopSession()
        cameraExecutor.shutdown()
    }

    // region Private Methods

    private fun imageProxyToBitmap(image: ImageProxy): Bitmap? {
        return try {
            val buffer = image.planes[0].buffer
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            // Capture output is a compressed image in plane 0. If it cannot be decoded, this
            // method returns null either way.
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

            // Handle rotation
            val rotationDegrees = image.imageInfo.rotationDegrees
            if (rotationDegrees != 0) {
                val matrix = Matrix().apply {
                    postRotate(rotationDegrees.toFloat())
                }
                // A 90° or 270° rotation swaps the width and height. Filtering smooths the
                // resampled pixels.
                Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            } else {
                bitmap
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[CameraManager] Failed to convert image: ${e.message}")
            null
        }
    }

    // endregion

    companion object {
        /**
         * Whether the app holds the camera permission.
         */
        fun isAuthorized(context: Context): Boolean =
            ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED

        /**
         * Whether the camera is unavailable for a cause other than the missing
         * runtime permission: no camera hardware at all, or cameras disabled by
         * device policy (`DevicePolicyManager.getCameraDisabled`).
         */
        fun isCameraUnavailable(context: Context): Boolean {
            val hasCamera = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
            // A null admin asks whether any active admin has disabled the cameras. A missing
            // service counts as not restricted.
            val restricted = context.getSystemService(DevicePolicyManager::class.java)
                ?.getCameraDisabled(null) == true
            return !hasCamera || restricted
        }

        /**
         * Whether a `CameraState.StateError` code means the camera can't be used
         * right now: code 5 (camera disabled) or a busy code ([isBusyError]).
         */
        fun isUnavailableError(code: Int?): Boolean = code == 5 || isBusyError(code)

        /**
         * Whether a `CameraState.StateError` code means the camera is busy:
         * code 1 (max cameras in use) or code 2 (camera in use).
         */
        fun isBusyError(code: Int?): Boolean = code == 1 || code == 2

        /**
         * Enumerate the available cameras as labeled options, each carrying a
         * selector pinned to its Camera2 id. Returns an empty list when
         * enumeration fails.
         */
        internal suspend fun availableCameraOptions(context: Context): List<CameraOption> =
            suspendCancellableCoroutine { continuation ->
                val cameraProviderFuture = ProcessCameraProvider.getInstance(context.applicationContext)

                cameraProviderFuture.addListener({
                    // A failed provider or enumeration gives an empty list, so the coroutine
                    // always resumes.
                    val options = try {
                        buildCameraOptions(cameraProviderFuture.get().availableCameraInfos)
                    } catch (e: Exception) {
                        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[CameraManager] Failed to enumerate cameras: ${e.message}")
                        emptyList()
                    }
                    // Resumed on the main thread, where the listener runs.
                    continuation.resume(options)
                }, ContextCompat.getMainExecutor(context))
            }

        @Suppress("SwallowedException")
        internal fun buildCameraOptions(cameraInfos: List<CameraInfo>): List<CameraOption> =
            buildCameraOptionLabels(
                cameraInfos.mapNotNull { cameraInfo ->
                    try {
                        // If one camera's Camera2 lookup fails, only that camera is dropped from
                        // the list.
                        val camera2Info = Camera2CameraInfo.from(cameraInfo)
                        CameraOptionDescriptor(
                            id = camera2Info.cameraId,
                            isFront = camera2Info.getCameraCharacteristic(CameraCharacteristics.LENS_FACING) ==
                                CameraCharacteristics.LENS_FACING_FRONT,
                        )
                    } catch (e: Exception) {
                        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[CameraManager] Failed to build camera option: ${e.message}")
                        null
                    }
                },
            ).map { option ->
                // Each option pins the camera it lists, so selecting it binds that exact id.
                CameraOption(
                    id = option.id,
                    label = option.label,
                    selector = cameraSelectorForId(option.id),
                    isFront = option.isFront,
                )
            }

        @Suppress("SwallowedException")
        internal fun buildCameraOptionLabels(descriptors: List<CameraOptionDescriptor>): List<CameraOptionLabel> {
            // Numbering is per facing and follows enumeration order. Back, front, back gives "Back
            // camera 1", "Front camera 1", "Back camera 2".
            var frontCount = 0
            var backCount = 0
            return descriptors.map { descriptor ->
                val label = if (descriptor.isFront) {
                    frontCount += 1
                    "Front camera $frontCount"
                } else {
                    backCount += 1
                    "Back camera $backCount"
                }
                CameraOptionLabel(
                    id = descriptor.id,
                    label = label,
                    isFront = descriptor.isFront,
                )
            }
        }

        /**
         * Falls back to the first option when none faces the preferred way. Returns null only for
         * an empty list.
         */
        internal fun selectPreferredCameraOption(options: List<CameraOption>, prefersFront: Boolean): CameraOption? =
            options.firstOrNull { it.isFront == prefersFront } ?: options.firstOrNull()

        /**
         * Keeps only cameras whose Camera2 id equals cameraId. A camera whose id cannot be read is
         * excluded rather than failing the filter.
         */
        private fun cameraSelectorForId(cameraId: String): CameraSelector =
            CameraSelector.Builder()
                .addCameraFilter { cameraInfos ->
                    cameraInfos.filter { cameraInfo ->
                        runCatching { Camera2CameraInfo.from(cameraInfo).cameraId == cameraId }.getOrDefault(false)
                    }
                }
                .build()

        /** Whether the preview can be bound: permission granted and a camera selected or enumerated. */
        internal fun canBindCameraPreview(
            hasCameraPermission: Boolean,
            selectedCamera: CameraOption?,
            hasEnumeratedCameraOptions: Boolean,
        ): Boolean = hasCameraPermission && (selectedCamera != null || hasEnumeratedCameraOptions)
    }
}
