/*
 * Runs a native detection engine over RGBA frames. The constructor copies the model bytes into
 * engine memory and loads them. Each `run` call checks the frame and re-plans sampling only when
 * the frame size changes. It then loads pixels through a gathered grid or the full frame,
 * preprocesses, runs the model and copies every output into float arrays. `plannedWidth`,
 * `plannedHeight`, `projection` and `gridReady` carry over between calls, so `planFrame` must run
 * before `loadPixels` reads them; `close` releases the engine.
 */
package me.didit.sdk.autodetection.tinydetect

import java.io.Closeable
import me.didit.sdk.autodetection.tinydetect.jni.TinyDetectEngine

internal class TinyRuntime(
    kind: TinyDetectEngine.Kind,
    model: ByteArray,
    private val keepAspectRatio: Boolean,
    private val gather: Boolean = true,
) : Closeable {
    private val engine = TinyDetectEngine(kind)
    val inputSize: Int

    private var projection: Projection? = null
    private var plannedWidth = 0
    private var plannedHeight = 0
    private var gridReady = false

    init {
        try {
            val pointer = engine.alloc(model.size)
            // A zero address means the engine could not allocate the buffer.
            check(pointer != 0) { "not enough memory for the detection model" }
            engine.writeBytes(pointer, model)
            check(engine.load(pointer, model.size) != 0) { "invalid detection model for this runtime" }
            inputSize = engine.inputSize()
        } catch (cause: Throwable) {
            engine.close()
            throw cause
        }
    }

    override fun close() {
        engine.close()
    }

    /**
     * Builds the projection that each `TinyFrame` carries and writes the source sampling matrix
     * into the engine's transform memory before `plan` uses it.
     */
    private fun planFrame(width: Int, height: Int) {
        val roi = regionOfInterest(width, height, inputSize, keepAspectRatio)
        projection = projectionMatrix(roi, width, height)
        engine.writeDoubles(engine.transformMatrix(), sourceSamplingMatrix(roi, inputSize))
        check(engine.plan(width, height) != 0) { "not enough memory for the sampling plan" }
        // The grid path is used only if gathering is enabled and the plan has at least one row and
        // one column.
        gridReady = gather && engine.planRowCount() > 0 && engine.planColCount() > 0
    }

    /**
     * A false result tells `loadPixels` to fall back to copying the full frame.
     */
    private fun gatherPixels(image: TinyImage, pointer: Int): Boolean = when (image) {
        is TinyImage.Rgba -> engine.gatherRgba(image.bytes, image.width, image.height, pointer)
        is TinyImage.RgbaBuffer -> engine.gatherRgba(image.buffer, image.width, image.height, pointer)
        is TinyImage.Argb -> engine.gatherArgb(image.pixels, image.width, image.height, pointer)
    }

    private fun writePixels(image: TinyImage, pointer: Int) {
        when (image) {
            is TinyImage.Rgba -> engine.writeBytes(pointer, image.bytes)
            is TinyImage.RgbaBuffer -> engine.writeBytes(pointer, image.buffer)
            is TinyImage.Argb -> {
                // Each ARGB int becomes four bytes, so the buffer is four times the pixel count.
                val rgba = ByteArray(image.pixels.size * 4)
                image.pixels.toRgba(rgba)
                engine.writeBytes(pointer, rgba)
            }
        }
    }

    /**
     * Returns the engine address of the loaded pixels. The grid path needs only rows × cols × 4
     * bytes; for example, a 100×80 plan takes 32,000 bytes instead of 1,228,800 for a 640×480
     * frame.
     */
    private fun loadPixels(image: TinyImage): Int {
        if (gridReady) {
            val pixels = engine.pixels(engine.planRowCount() * engine.planColCount() * 4)
            check(pixels != 0) { "not enough memory for the input frame" }
            if (gatherPixels(image, pixels)) {
                engine.useGrid(image.width, image.height)
                return pixels
            }
            // After one failed gather the full-frame path is used until a size change calls
            // `planFrame` again.
            gridReady = false
        }

        val pixels = engine.pixels(image.width * image.height * 4)
        check(pixels != 0) { "not enough memory for the input frame" }
        writePixels(image, pixels)
        engine.useFullFrame(image.width, image.height)
        return pixels
    }

    fun run(image: TinyImage): TinyFrame {
        val width = image.width
        val height = image.height
        require(width > 0 && height > 0) { "image has no pixels" }
        // Four bytes per pixel are required; for example, a 2×3 image must carry 24 bytes.
        require(image.byteCount == width * height * 4) { "expected RGBA pixel data" }

        // The planned size starts at 0 and frames must be positive, so the first call always plans
        // and `projection!!` below is set.
        if (width != plannedWidth || height != plannedHeight) {
            planFrame(width, height)
            plannedWidth = width
            plannedHeight = height
        }

        val pixels = loadPixels(image)
        engine.preprocess(pixels, width, height)
        engine.run()

        val count = engine.outputCount()
        val outputs = List(count) { index -> engine.readFloats(engine.output(index), engine.outputLength(index)) }
        return TinyFrame(width, height, projection!!, outputs)
    }
}
