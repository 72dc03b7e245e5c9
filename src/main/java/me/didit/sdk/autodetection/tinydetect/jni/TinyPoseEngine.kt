package me.didit.sdk.autodetection.tinydetect.jni

import java.io.Closeable

/**
 * Owns one native pose-estimation engine from the tinydetect library; close it to free the
 * native handle.
 */
internal class TinyPoseEngine : Closeable {
	// Zeroed by close(), after which every call fails with IllegalStateException instead of
	// reaching native code with a stale handle.
	private var handle: Long = nCreate()

	private val live: Long
		get() = handle.takeIf { it != 0L }
			?: error("TinyPoseEngine is closed")

	/** Reserves [size] bytes for the model weights, returning their offset. */
	fun weightsBuffer(size: Int): Int = nWeightsBuffer(live, size)

	/** Loads the model of [length] bytes already written at [pointer]. Returns the native result. */
	fun load(pointer: Int, length: Int): Int = nLoad(live, pointer, length)

	/** Reserves the [width] x [height] input region, returning its offset. */
	fun regionBuffer(width: Int, height: Int): Int = nRegionBuffer(live, width, height)

	/** Sets the region of interest and the frame and region sizes for the next [prep]. */
	fun setRoi(
		centerX: Double,
		centerY: Double,
		width: Double,
		height: Double,
		rotation: Double,
		fullWidth: Double,
		fullHeight: Double,
		regionX: Double,
		regionY: Double,
	) = nSetRoi(
		live, centerX, centerY, width, height, rotation, fullWidth, fullHeight, regionX, regionY,
	)

	/** Prepares the model input. Returns the native result. */
	fun prep(): Int = nPrep(live)

	/** Runs the pose model. Returns the native result. */
	fun infer(): Int = nInfer(live)

	fun outputCount(): Int = nOutputCount(live)

	/** Copies [source] into native memory at [pointer]. */
	fun writeBytes(pointer: Int, source: ByteArray) = nWriteBytes(live, pointer, source, 0, source.size)

	/**
	 * Returns a new array of count floats. A negative count throws before the native copy.
	 */
	fun readFloats(pointer: Int, count: Int): FloatArray =
		FloatArray(count).also { nReadFloats(live, pointer, it, 0, count) }

	/**
	 * The handle is zeroed first, so nDestroy runs at most once per engine and repeated close
	 * calls are harmless.
	 */
	override fun close() {
		val h = handle
		if (h != 0L) {
			handle = 0L
			nDestroy(h)
		}
	}

	private external fun nCreate(): Long

	private external fun nDestroy(handle: Long)

	private external fun nWeightsBuffer(handle: Long, size: Int): Int

	private external fun nLoad(handle: Long, pointer: Int, length: Int): Int

	private external fun nRegionBuffer(handle: Long, width: Int, height: Int): Int

	private external fun nSetRoi(
		handle: Long,
		centerX: Double,
		centerY: Double,
		width: Double,
		height: Double,
		rotation: Double,
		fullWidth: Double,
		fullHeight: Double,
		regionX: Double,
		regionY: Double,
	)

	private external fun nPrep(handle: Long): Int

	private external fun nInfer(handle: Long): Int

	private external fun nOutputCount(handle: Long): Int

	private external fun nWriteBytes(
		handle: Long,
		pointer: Int,
		source: ByteArray,
		offset: Int,
		length: Int,
	)

	private external fun nReadFloats(
		handle: Long,
		pointer: Int,
		destination: FloatArray,
		offset: Int,
		count: Int,
	)

	/**
	 * Loads the shared library before any instance's handle initialiser calls nCreate. A second
	 * System.loadLibrary of the same name, as TinyDetectEngine also does, is a no-op.
	 */
	private companion object {
		init {
			System.loadLibrary(TINYDETECT_LIBRARY)
		}
	}
}
