package me.didit.sdk.core.ml

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.core.utils.SessionCaptureFiles

/**
 * Records continuous video using MediaCodec and splits it into short segments.
 *
 * This approach allows us to:
 * 1. Record continuously without gaps
 * 2. Select only the segments we want to send to the backend
 *
 * Usage:
 * 1. Call [start] to begin recording
 * 2. Call [processFrame] for each camera frame
 * 3. Call [stop] to get the last [SEGMENTS_TO_UPLOAD] segments for upload
 */
class VideoSegmentRecorder(
    private val audioEnabled: Boolean = false,
    private val profile: VideoSegmentProfile = VideoSegmentProfile.DEFAULT,
) {

    /** Called on the main thread when recording cannot start and [VideoSegmentProfile.stopOnStartFailure] is true. */
    var onStartError: ((Throwable) -> Unit)? = null

    companion object {
        const val VIDEO_MIME_TYPE = "video/avc"
        private const val VIDEO_BITRATE = 2_000_000
        private const val VIDEO_FRAME_RATE = 15
        private const val VIDEO_I_FRAME_INTERVAL = 1

        // Audio muxed into the same segments (AAC-LC, mono). Capture is best-effort: if the
        // microphone is unavailable, recording proceeds video-only.
        private const val AUDIO_MIME_TYPE = "audio/mp4a-latm"
        private const val AUDIO_SAMPLE_RATE = 44_100
        private const val AUDIO_CHANNEL_COUNT = 1
        private const val AUDIO_BITRATE = 128_000

        /** Duration of each video segment in milliseconds */
        private const val SEGMENT_DURATION_MS = 2000L

        /** Number of newest segments returned by [stop] for upload. */
        const val SEGMENTS_TO_UPLOAD = 2

        /**
         * Number of segments the recorder keeps on disk while running (a rolling buffer). One
         * segment is finalized every [SEGMENT_DURATION_MS]; once more than this many have been
         * committed, the oldest are deleted by [pruneOldSegments].
         */
        private const val MAX_SEGMENTS_TO_KEEP = 10
    }

    /**
     * Read once at construction. If null, every startNewSegment fails with "Capture session has
     * ended".
     */
    private val captureFiles: SessionCaptureFiles? = SessionCaptureFiles.current

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private var encoder: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var inputSurface: Surface? = null

    private val isActive = AtomicBoolean(false)
    private var isEncoderConfigured = false
    private var isMuxerStarted = false
    private var trackIndex = -1

    // Current segment tracking
    private var currentSegmentFile: File? = null
    private var frameCount = 0L
    private var segmentStartTimeUs = 0L
    private var startFailed = false

    // Output dimensions
    private var videoWidth = 0
    private var videoHeight = 0
    private var sourceWidth = 0
    private var sourceHeight = 0

    // Finalized segments (rolling buffer)
    private val allSegments = ConcurrentLinkedQueue<File>()

    // Thread safety
    private val encoderLock = Any()
    private val muxerLock = Any()

    // Audio capture/encode (mirrors the video encode path). All audio state is owned by the
    // audio capture thread except [audioTrackIndex]/[isMuxerStarted], which are shared with the
    // video path and guarded by [muxerLock].
    private val audioStop = AtomicBoolean(false)
    @Volatile private var audioActive = false // set once audio capture has started
    private var audioRecord: AudioRecord? = null
    private var audioEncoder: MediaCodec? = null
    private var audioThread: Thread? = null
    private var audioTrackIndex = -1
    /**
     * The audio encoder's output format, captured from INFO_OUTPUT_FORMAT_CHANGED, so that the
     * muxer of each new segment can add the audio track right away — see [startNewSegment] and
     * [drainAudioEncoder]. Cleared when audio capture stops.
     */
    private var audioFormat: MediaFormat? = null

    fun start() {
        // Calling start while recording is a no-op and keeps the current segments.
        if (isActive.get()) return
        allSegments.clear()
        frameCount = 0L
        startFailed = false
        // Reset per-recording audio capture state before (re)starting.
        audioFormat = null
        audioTrackIndex = -1
        audioActive = false
        audioStop.set(false)
        // Audio is best-effort: start capture before the encoder so its track can be added as
        // soon as its format is known.
        if (audioEnabled) startAudioCapture()
        isActive.set(true)
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[VideoSegmentRecorder] Started segmented recording")
        }
    }

    fun processFrame(bitmap: Bitmap) {
        if (!isActive.get()) return

        synchronized(encoderLock) {
            try {
                // startFailed is reset only in start(), so after a stopped start no further frames
                // are encoded.
                if (startFailed || !isActive.get()) return
                if (!isEncoderConfigured) {
                    // First frame - configure encoder and start first segment
                    configureEncoder(bitmap.width, bitmap.height)?.let {
                        onSegmentStartFailure(it)
                        return
                    }
                    startNewSegment()?.let {
                        onSegmentStartFailure(it)
                        return
                    }
                }

                // Check if we need to rotate segment
                val currentTimeUs = frameCount * (1_000_000L / VIDEO_FRAME_RATE)
                val segmentDurationUs = currentTimeUs - segmentStartTimeUs

                // At 66_666 µs per frame the 2_000_000 µs threshold is first reached 31 frames
                // after the segment start (2_066_646 µs), so each segment holds 31 frames.
                if (segmentDurationUs >= SEGMENT_DURATION_MS * 1000) {
                    // Finalize current segment and start new one
                    rotateSegment()?.let {
                        onSegmentStartFailure(it)
                        return
                    }
                }

                // Draw frame to encoder surface
                drawFrameToSurface(bitmap)
                drainEncoder(endOfStream = false)

                frameCount++

            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[VideoSegmentRecorder] Frame processing error: ${e.message}")
                }
            }
        }
    }

    /**
     * Stops recording and returns the newest [SEGMENTS_TO_UPLOAD] segments.
     */
    fun stop(): List<File> {
        // getAndSet lets only one caller through. A repeated call, or a call before start, returns
        // an empty list.
        if (!isActive.getAndSet(false)) return emptyList()

        // Stop the audio source first so the audio encoder's input stream is terminated and
        // drained before the muxer is finalized.
        stopAudioCapture()

        synchronized(encoderLock) {
            // Each step is isolated so a failure finalizing the muxer can never skip encoder
            // release (and vice versa).
            try { finalizeCurrentSegment() } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[VideoSegmentRecorder] finalize on stop failed: ${e.message}")
                }
            }
            try { releaseEncoder() } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[VideoSegmentRecorder] encoder release failed: ${e.message}")
                }
            }
        }

        // Select which segments to upload and delete the rest right here.
        val all = allSegments.toList()
        // For example, with 10 committed segments the last 2 are returned and the first 8 deleted.
        // With fewer than 2, all are returned.
        val toUpload = all.takeLast(SEGMENTS_TO_UPLOAD)
        for (f in all.dropLast(SEGMENTS_TO_UPLOAD)) {
            try { f.delete() } catch (_: Exception) {}
        }
        // Returned files leave the queue, so cleanup will not delete them; discardSegments removes
        // them if they are not used.
        allSegments.clear()

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[VideoSegmentRecorder] Stopped recording, ${toUpload.size} segments for upload")
        }
        return toUpload
    }

    /**
     * Deletes segment files that will not be uploaded.
     */
    fun discardSegments(files: List<File>) {
        files.forEach { file ->
            try { file.delete() } catch (_: Exception) {}
        }
    }

    fun cleanup() {
        isActive.set(false)
        stopAudioCapture()
        synchronized(encoderLock) {
            closeMuxer()
            currentSegmentFile?.delete()
            currentSegmentFile = null
            releaseEncoder()
        }
        // Deletes only segments still queued. Files already handed out by stop are no longer in
        // allSegments.
        allSegments.forEach { try { it.delete() } catch (_: Exception) {} }
        allSegments.clear()
        isEncoderConfigured = false
    }

    /**
     * Handles a failure to start a segment. Only when the profile asks for it, recording is
     * stopped for good, the partial segment is dropped and [onStartError] is notified.
     */
    private fun onSegmentStartFailure(error: Throwable) {
        // Without stopOnStartFailure nothing is torn down. A failed configureEncoder leaves
        // isEncoderConfigured false, so the next frame retries it.
        if (!profile.stopOnStartFailure) return
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[VideoSegmentRecorder] Recording could not start: ${error.message}")
        }
        startFailed = true
        stopAudioCapture()
        closeMuxer()
        currentSegmentFile?.delete()
        currentSegmentFile = null
        releaseEncoder()
        // Read once, so the posted call uses the callback that was set at failure time.
        val callback = onStartError
        if (callback != null) {
            mainHandler.post { callback(error) }
        }
    }

    /**
     * Configures the video encoder for the given source frame size. Returns null on success,
     * or the failure cause.
     */
    private fun configureEncoder(frameWidth: Int, frameHeight: Int): Throwable? {
        var enc: MediaCodec? = null
        return try {
            enc = MediaCodec.createEncoderByType(VIDEO_MIME_TYPE)
            sourceWidth = frameWidth
            sourceHeight = frameHeight

            val capabilities = enc.codecInfo
                .getCapabilitiesForType(VIDEO_MIME_TYPE)
                .videoCapabilities
            val (width, height) = VideoSegmentPolicy.encoderSize(
                width = frameWidth,
                height = frameHeight,
                exactFrameSize = profile.exactFrameSize,
                isSupported = { candidateWidth, candidateHeight ->
                    capabilities?.isSizeSupported(candidateWidth, candidateHeight) == true
                },
            )

            videoWidth = width
            videoHeight = height

            val format = MediaFormat.createVideoFormat(VIDEO_MIME_TYPE, videoWidth, videoHeight).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BITRATE)
                setInteger(MediaFormat.KEY_FRAME_RATE, VIDEO_FRAME_RATE)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VIDEO_I_FRAME_INTERVAL)
            }

            enc.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            inputSurface = enc.createInputSurface()
            enc.start()
            encoder = enc

            isEncoderConfigured = true
            if (SdkLogger.isEnabled) {
                Log.d("DiditSDK", "[VideoSegmentRecorder] Encoder configured: ${videoWidth}x$videoHeight")
            }
            null
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Failed to configure encoder: ${e.message}")
            }

            val reason: Throwable = e
            // Release the half-configured codec unless it already became the active encoder
            if (encoder !== enc) {
                try {
                    inputSurface?.release()
                } catch (_: Exception) {}
                inputSurface = null
                if (enc != null) {
                    try {
                        enc.release()
                    } catch (_: Exception) {}
                }
            }

            isEncoderConfigured = false
            reason
        }
    }

    private fun drawFrameToSurface(bitmap: Bitmap) {
        val surface = inputSurface ?: return
        // A null canvas skips drawing, yet frameCount still advances in processFrame, so the
        // frame-count timebase keeps moving.
        val canvas = surface.lockCanvas(null) ?: return
        try {
            val srcRect = Rect(0, 0, bitmap.width, bitmap.height)
            // The bitmap is stretched to fill the encoder size, which can differ from the source
            // size when VideoSegmentPolicy picks a supported size.
            val dstRect = Rect(0, 0, videoWidth, videoHeight)
            canvas.drawBitmap(bitmap, srcRect, dstRect, null)
        } finally {
            surface.unlockCanvasAndPost(canvas)
        }
    }

    // Returns null on success, or the failure cause.
    private fun startNewSegment(): Throwable? {
        return try {
            val file = captureFiles?.newFile("mp4")
                ?: return IllegalStateException("Capture session has ended")

            currentSegmentFile = file
            val newMuxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            synchronized(muxerLock) {
                muxer = newMuxer
                isMuxerStarted = false
                trackIndex = -1
                audioTrackIndex = -1
                // If audio capture is already producing a format, create the audio track on the
                // fresh muxer now (mirrors the video path); otherwise it arrives later via
                // INFO_OUTPUT_FORMAT_CHANGED. If audio never delivers, no audio track is added.
                if (audioActive) {
                    val af = audioFormat
                    if (af != null) {
                        // The audio encoder is not recreated on rotation and will not report its
                        // format again. Later muxers rely on the stored audioFormat to get an
                        // audio track before video starts them.
                        audioTrackIndex = newMuxer.addTrack(af)
                    }
                }
            }

            segmentStartTimeUs = frameCount * (1_000_000L / VIDEO_FRAME_RATE)

            null
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Failed to start segment: ${e.message}")
            }
            e
        }
    }

    private fun drainEncoder(endOfStream: Boolean) {
        val enc = encoder ?: return
        val mux = muxer ?: return

        if (endOfStream) {
            enc.signalEndOfInputStream()
        }

        val bufferInfo = MediaCodec.BufferInfo()

        while (true) {
            // At end of stream each dequeue waits up to 10 ms. A single INFO_TRY_AGAIN_LATER still
            // ends the loop through the else branch.
            val outputIndex = enc.dequeueOutputBuffer(bufferInfo, if (endOfStream) 10000L else 0L)

            when {
                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    synchronized(muxerLock) {
                        if (trackIndex < 0) {
                            trackIndex = mux.addTrack(enc.outputFormat)
                        }
                        maybeStartMuxerLocked()
                    }
                }
                outputIndex >= 0 -> {
                    val outputBuffer = enc.getOutputBuffer(outputIndex) ?: continue

                    // Skip codec-config buffers; the muxer already has format from track.
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        bufferInfo.size = 0
                    }

                    if (bufferInfo.size > 0) {
                        synchronized(muxerLock) {
                            // Drop samples until the muxer has been started.
                            if (isMuxerStarted && trackIndex >= 0) {
                                outputBuffer.position(bufferInfo.offset)
                                outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                                try {
                                    mux.writeSampleData(trackIndex, outputBuffer, bufferInfo)
                                } catch (_: Exception) {
                                    // Drop the sample rather than crash the capture loop.
                                }
                            }
                        }
                    }

                    enc.releaseOutputBuffer(outputIndex, false)

                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        break
                    }
                }
                else -> break // INFO_TRY_AGAIN_LATER
            }
        }
    }

    /**
     * Starts the muxer once every expected track has been added. Video is always added; audio is
     * waited for only while capture is running. Must be called with [muxerLock] held. A muxer
     * start failure is logged instead of being thrown to the caller.
     */
    private fun maybeStartMuxerLocked() {
        if (isMuxerStarted || trackIndex < 0) return
        // Adding a track after MediaMuxer.start throws. So while audio runs, the start waits for
        // both tracks, and until then drainEncoder drops video samples.
        if (audioActive && audioTrackIndex < 0) return // still waiting for the audio format
        try {
            muxer?.start()
            isMuxerStarted = true
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Failed to start muxer: ${e.message}")
            }
        }
    }

    private fun closeMuxer() {
        synchronized(muxerLock) {
            // MediaMuxer.stop throws on a muxer that was never started, so it is called only after
            // a successful start.
            if (isMuxerStarted) {
                try { muxer?.stop() } catch (_: Exception) {}
            }
            try { muxer?.release() } catch (_: Exception) {}
            muxer = null
            isMuxerStarted = false
            trackIndex = -1
            audioTrackIndex = -1
        }
    }

    private fun commitSegmentFile() {
        currentSegmentFile?.let { file ->
            if (file.exists() && file.length() > 0) {
                allSegments.add(file)
                pruneOldSegments()
            } else {
                file.delete()
            }
        }
        currentSegmentFile = null
    }

    private fun finalizeCurrentSegment() {
        try {
            drainEncoder(endOfStream = true)
            closeMuxer()
            commitSegmentFile()
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Error finalizing segment: ${e.message}")
            }
        }
    }

    // Finalizes the current segment and starts a new one with a freshly configured encoder.
    // Returns null on success, or the cause why the new segment could not be started.
    private fun rotateSegment(): Throwable? {
        try {
            drainEncoder(endOfStream = true)
            closeMuxer()
            commitSegmentFile()
        } catch (e: Exception) {
            // Ignore, continue recording
        }

        // Release encoder and reconfigure
        releaseEncoder()
        // Uses the first frame's size. Later frames of another size are scaled into it by
        // drawFrameToSurface.
        configureEncoder(sourceWidth, sourceHeight)?.let { return it }
        startNewSegment()?.let { return it }
        return null
    }

    private fun pruneOldSegments() {
        // Keep only a short rolling buffer on disk; delete the oldest once over the cap.
        while (allSegments.size > MAX_SEGMENTS_TO_KEEP) {
            val old = allSegments.poll()
            if (old != null) {
                try { old.delete() } catch (_: Exception) {}
            }
        }
    }

    private fun releaseEncoder() {
        try { inputSurface?.release() } catch (_: Exception) {}
        inputSurface = null

        try { encoder?.release() } catch (_: Exception) {}
        encoder = null

        isEncoderConfigured = false
    }

    // ---- Audio capture / AAC encode --------------------------------------------------------
    // Runs AudioRecord -> AAC (MediaCodec) -> the current MediaMuxer, on its own thread. Fully
    // best-effort: any failure tears down just the audio resources and leaves video recording
    // intact. [audioActive] gates the video path so it never blocks waiting for an audio track
    // that isn't coming.

    @SuppressLint("MissingPermission")
    private fun startAudioCapture() {
        try {
            val minBuffer = AudioRecord.getMinBufferSize(
                AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            if (minBuffer <= 0) return // device can't record audio at this format

            // At least 44_100 bytes. With 16-bit mono at 44_100 Hz that is 88_200 bytes per
            // second, so about half a second of PCM per read.
            val bufferSize = maxOf(minBuffer, AUDIO_SAMPLE_RATE)
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSize,
            )
            // An AudioRecord that failed to initialize is released, and audio stays off.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                return
            }
            audioRecord = record

            val fmt = MediaFormat.createAudioFormat(
                AUDIO_MIME_TYPE,
                AUDIO_SAMPLE_RATE,
                AUDIO_CHANNEL_COUNT,
            ).apply {
                setInteger(
                    MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC,
                )
                setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE)
                // Matches the read buffer so one full read always fits into one encoder input
                // buffer.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize)
            }
            val aacEncoder = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE)
            audioEncoder = aacEncoder
            aacEncoder.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            aacEncoder.start()

            record.startRecording()
            // Set only after both the recorder and the encoder have started, so a failed audio
            // setup never makes the video path wait for an audio track.
            audioActive = true

            val t = Thread { audioLoop(record, aacEncoder, bufferSize) }
            t.start()
            audioThread = t
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Audio capture unavailable: ${e.message}")
            }
            stopAudioCapture() // release whatever was acquired; audio stays off
        }
    }

    private fun audioLoop(record: AudioRecord, enc: MediaCodec, bufferSize: Int) {
        val pcm = ByteArray(bufferSize)
        val outInfo = MediaCodec.BufferInfo()
        try {
            while (!audioStop.get()) {
                val read = record.read(pcm, 0, pcm.size)
                // Zero, or a negative error code from read, is skipped, and the loop keeps polling
                // until audioStop is set.
                if (read <= 0) continue
                // If no input buffer frees up within 10 ms, this chunk of PCM is dropped.
                val inIndex = enc.dequeueInputBuffer(10_000L)
                if (inIndex >= 0) {
                    enc.getInputBuffer(inIndex)?.apply {
                        clear()
                        put(pcm, 0, read)
                    }
                    // Presentation times are microseconds from the monotonic clock.
                    // Stamped with the start of the chunk (16-bit mono: 2 bytes per sample).
                    val startUs = System.nanoTime() / 1_000 -
                        (read / 2) * 1_000_000L / AUDIO_SAMPLE_RATE
                    enc.queueInputBuffer(inIndex, 0, read, startUs, 0)
                }
                drainAudioEncoder(enc, outInfo, endOfStream = false)
            }
            // Signal end-of-stream on the final input buffer, then drain to completion.
            val eos = enc.dequeueInputBuffer(10_000L)
            // If no input buffer frees within 10 ms, end of stream is not queued, and the final
            // drain ends on its first timeout.
            if (eos >= 0) {
                enc.queueInputBuffer(eos, 0, 0, System.nanoTime() / 1_000,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            }
            drainAudioEncoder(enc, outInfo, endOfStream = true)
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[VideoSegmentRecorder] Audio loop error: ${e.message}")
            }
            synchronized(muxerLock) {
                audioActive = false
                maybeStartMuxerLocked()
            }
        }
    }

    private fun drainAudioEncoder(
        enc: MediaCodec,
        bufferInfo: MediaCodec.BufferInfo,
        endOfStream: Boolean,
    ) {
        while (true) {
            val outIndex = enc.dequeueOutputBuffer(bufferInfo, if (endOfStream) 10_000L else 0L)
            when {
                outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    synchronized(muxerLock) {
                        // Written under muxerLock because startNewSegment reads it from the frame
                        // thread.
                        audioFormat = enc.outputFormat
                        // Add the audio track to the current muxer here, mirroring the video path
                        // (see the format-changed branch in drainEncoder). The format-changed event
                        // can arrive after video started its segment, so relying only on
                        // startNewSegment() would leave audioTrackIndex at -1. The muxer is started
                        // only once every expected track is in place.
                        val mux = muxer
                        // A started muxer takes no new tracks, so the audio track is added only
                        // before start. If video already started this muxer, the segment stays
                        // video-only.
                        if (mux != null && audioTrackIndex < 0 && !isMuxerStarted) {
                            audioTrackIndex = mux.addTrack(enc.outputFormat)
                            maybeStartMuxerLocked()
                        }
                    }
                }
                outIndex >= 0 -> {
                    val data = enc.getOutputBuffer(outIndex)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        bufferInfo.size = 0
                    }
                    if (bufferInfo.size > 0 && data != null) {
                        synchronized(muxerLock) {
                            if (isMuxerStarted && audioTrackIndex >= 0) {
                                data.position(bufferInfo.offset)
                                data.limit(bufferInfo.offset + bufferInfo.size)
                                try {
                                    muxer?.writeSampleData(audioTrackIndex, data, bufferInfo)
                                } catch (_: Exception) {
                                    // Drop the sample rather than crash the audio thread.
                                }
                            }
                        }
                    }
                    enc.releaseOutputBuffer(outIndex, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
                else -> return // INFO_TRY_AGAIN_LATER
            }
        }
    }

    private fun stopAudioCapture() {
        audioStop.set(true) // loop exits after its final drain; the encoder is released below
        // Waits at most one second, and the teardown below proceeds whether or not the thread has
        // finished.
        try { audioThread?.join(1_000L) } catch (_: InterruptedException) {}
        audioThread = null

        audioRecord?.let { r ->
            try { if (r.state == AudioRecord.STATE_INITIALIZED) r.stop() } catch (_: Exception) {}
            try { r.release() } catch (_: Exception) {}
        }
        audioRecord = null

        audioEncoder?.let { e ->
            try { e.stop() } catch (_: Exception) {}
            try { e.release() } catch (_: Exception) {}
        }
        audioEncoder = null
        audioActive = false
        audioFormat = null // cleared; a recreated muxer must re-add the audio track via the normal path
    }
}
