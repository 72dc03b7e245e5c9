package me.didit.sdk.autodetection.tinydetect.jni

import java.io.Closeable
import java.nio.ByteBuffer

// All indices and byte counts cross JNI as Int: jint is a fixed 32-bit int on every Android ABI.
/** Name of the native library that holds the detection, pose and JPEG code. */
internal const val TINYDETECT_LIBRARY = "didit_tinydetect"

/**
 * Owns one native detection engine of the given [Kind]; close it to free the native handle.
 */
internal class TinyDetectEngine(kind: Kind) : Closeable {
	/**
	 * nCreate receives the ordinal, so reordering or inserting entries changes which native engine
	 * is built.
	 */
	enum class Kind { FACE, DOCUMENT }

	// Zeroed by close(), after which every call fails with IllegalStateException instead of
	// reaching native code with a stale handle.
	private var handle: Long = nCreate(kind.ordinal)

	private val live: Long
		get() = handle.takeIf { it != 0L }
			?: error("TinyDetectEngine is closed")

	/** Allocates native memory of [size]. Returns the native result. */
	fun alloc(size: Int): Int = nAlloc(live, size)

	/** Loads a model of [length] bytes already written at [pointer]. Returns the native result. */
	fun load(pointer: Int, length: Int): Int = nLoad(live, pointer, length)

	/** Reserves [size] bytes of pixel space, returning the region's offset. */
	fun pixels(size: Int): Int = nPixels(live, size)

	/** The model's input size. */
	fun inputSize(): Int = nInputSize(live)

	fun outputCount(): Int = nOutputCount(live)

	fun output(index: Int): Int = nOutput(live, index)

	fun outputLength(index: Int): Int = nOutputLength(live, index)

	/** Offset of the transform matrix. */
	fun transformMatrix(): Int = nTransformMatrix(live)

	// ---- Tile grid plan. ----

	/** Plans the tile grid for a [width] x [height] frame. Returns the native result. */
	fun plan(width: Int, height: Int): Int = nPlan(live, width, height)

	fun planColCount(): Int = nPlanColCount(live)

	fun planRowCount(): Int = nPlanRowCount(live)

	/** Uses the whole [width] x [height] frame as the model input. */
	fun useFullFrame(width: Int, height: Int) = nUseFullFrame(live, width, height)

	/** Uses the tile grid for a [width] x [height] frame. */
	fun useGrid(width: Int, height: Int) = nUseGrid(live, width, height)

	/** Preprocesses the [width] x [height] pixels at [pointer] into the model input. */
	fun preprocess(pointer: Int, width: Int, height: Int) =
		nPreprocess(live, pointer, width, height)

	/** Runs one inference. */
	fun run() = nRun(live)

	// ---- Host <-> native memory transfer. ----

	fun writeBytes(pointer: Int, source: ByteArray) =
		nWriteBytes(live, pointer, source, 0, source.size)

	/**
	 * Copies from the buffer's current position up to its limit, not from index 0.
	 */
	@Suppress("UseKtx")
	fun writeBytes(pointer: Int, source: ByteBuffer) =
		nWriteBuffer(live, pointer, source, source.position(), source.remaining())

	/**
	 * Writes the whole array, as no offset or length is passed.
	 */
	fun writeDoubles(pointer: Int, values: DoubleArray) =
		nWriteDoubles(live, pointer, values)

	/**
	 * A fresh array of count floats is filled and returned. A negative count throws before native
	 * code runs.
	 */
	fun readFloats(pointer: Int, count: Int): FloatArray =
		FloatArray(count).also { nReadFloats(live, pointer, it, 0, count) }

	/**
	 * Copies the [width] x [height] RGBA [source] into the pixel region at [pointer]. Returns the
	 * native success flag.
	 */
	fun gatherRgba(source: ByteArray, width: Int, height: Int, pointer: Int): Boolean =
		nGatherRgbaArray(live, source, width, height, pointer)

	/**
	 * The buffer is passed as is; unlike writeBytes, no position or remaining count is sent.
	 */
	@Suppress("UseKtx")
	fun gatherRgba(source: ByteBuffer, width: Int, height: Int, pointer: Int): Boolean =
		nGatherRgbaBuffer(live, source, width, height, pointer)

	/** Packed-ARGB variant of [gatherRgba]. */
	fun gatherArgb(source: IntArray, width: Int, height: Int, pointer: Int): Boolean =
		nGatherArgb(live, source, width, height, pointer)

	/**
	 * The handle is cleared before nDestroy, so a repeated close does nothing. Later calls fail in
	 * live rather than reusing a freed handle.
	 */
	override fun close() {
		val h = handle
		if (h != 0L) {
			handle = 0L
			nDestroy(h)
		}
	}

	private external fun nCreate(kind: Int): Long

	private external fun nDestroy(handle: Long)

	private external fun nAlloc(handle: Long, size: Int): Int

	private external fun nLoad(handle: Long, pointer: Int, length: Int): Int

	private external fun nPixels(handle: Long, size: Int): Int

	private external fun nInputSize(handle: Long): Int

	private external fun nOutputCount(handle: Long): Int

	private external fun nOutput(handle: Long, index: Int): Int

	private external fun nOutputLength(handle: Long, index: Int): Int

	private external fun nTransformMatrix(handle: Long): Int

	private external fun nPlan(handle: Long, width: Int, height: Int): Int

	private external fun nPlanColCount(handle: Long): Int

	private external fun nPlanRowCount(handle: Long): Int

	private external fun nUseFullFrame(handle: Long, width: Int, height: Int)

	private external fun nUseGrid(handle: Long, width: Int, height: Int)

	private external fun nPreprocess(handle: Long, pointer: Int, width: Int, height: Int)

	private external fun nRun(handle: Long)

	private external fun nWriteBytes(
		handle: Long,
		pointer: Int,
		source: ByteArray,
		offset: Int,
		length: Int,
	)

	private external fun nWriteBuffer(
		handle: Long,
		pointer: Int,
		source: ByteBuffer,
		offset: Int,
		length: Int,
	)

	private external fun nWriteDoubles(handle: Long, pointer: Int, values: DoubleArray)

	private external fun nReadFloats(
		handle: Long,
		pointer: Int,
		destination: FloatArray,
		offset: Int,
		count: Int,
	)

	private external fun nGatherRgbaArray(
		handle: Long,
		source: ByteArray,
		width: Int,
		height: Int,
		pointer: Int,
	): Boolean

	private external fun nGatherRgbaBuffer(
		handle: Long,
		source: ByteBuffer,
		width: Int,
		height: Int,
		pointer: Int,
	): Boolean

	private external fun nGatherArgb(
		handle: Long,
		source: IntArray,
		width: Int,
		height: Int,
		pointer: Int,
	): Boolean

	/**
	 * Companion initialisation runs with the outer class's, so the library is loaded before the
	 * handle initialiser calls nCreate.
	 */
	private companion object {
		init {
			System.loadLibrary(TINYDETECT_LIBRARY)
		}
	}
}
