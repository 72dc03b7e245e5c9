/*
 * Loads the pose network into a native engine, then for each face crops and downscales the face
 * region, passes the pixels and region geometry to the engine, runs inference, and turns the
 * output into yaw, pitch and roll using geometry read from the model bytes. Construction closes
 * the engine on any load failure. estimate and close are synchronized, so inference never overlaps
 * closing.
 */
package me.didit.sdk.autodetection.tinydetect.pose

import java.io.Closeable
import kotlin.math.max
import kotlin.math.min
import me.didit.sdk.autodetection.tinydetect.TinyDetection
import me.didit.sdk.autodetection.tinydetect.jni.TinyPoseEngine
import me.didit.sdk.features.face.detection.FacePose

/**
 * Estimates head pose from a face detection with the native pose network.
 */
internal class TinyPoseModel(model: ByteArray) : Closeable {

    private val engine = TinyPoseEngine()
    private val geometry: PoseGeometry

    init {
        // Do not leak the native engine when the model fails to load.
        geometry = try {
            load(model)
        } catch (failure: Throwable) {
            engine.close()
            throw failure
        }
    }

    private fun load(model: ByteArray): PoseGeometry {
        // A zero handle means the native weights buffer could not be allocated.
        val source = engine.weightsBuffer(model.size)
            .also { check(it != 0) { "not enough memory for the pose model" } }
        engine.writeBytes(source, model)
        // Geometry is read only after the engine accepts the weights.
        check(engine.load(source, model.size) != 0) { "invalid pose model" }
        return readGeometry(model)
    }

    @Synchronized
    fun estimate(photo: PosePhoto, face: TinyDetection): FacePose? {
        val region = faceRegion(face, photo.width, photo.height) ?: return null
        val bounds = regionBounds(region, photo.width, photo.height)
        // Clipped bounds with no area give no pose.
        if (bounds.width <= 0 || bounds.height <= 0) return null

        // Downscale the crop so the face region spans at most 512 pixels.
        val scale = min(1.0, 512.0 / (region.width * photo.width))
        val width = max(1L, Math.round(bounds.width * scale)).toInt()
        val height = max(1L, Math.round(bounds.height * scale)).toInt()
        val pixels = regionPixels(photo, bounds, width, height)

        val buffer = engine.regionBuffer(width, height)
        if (buffer == 0) return null
        engine.writeBytes(buffer, pixels)

        // These ratios map photo coordinates into the downscaled crop, so setRoi gets the photo
        // size and crop origin in the same scaled space as the pixels.
        val ratioX = width.toDouble() / bounds.width
        val ratioY = height.toDouble() / bounds.height
        engine.setRoi(
            region.cx, region.cy, region.width, region.height,
            region.rotation,
            photo.width * ratioX, photo.height * ratioY,
            bounds.x0 * ratioX, bounds.y0 * ratioY,
        )
        if (engine.prep() == 0) return null
        val out = engine.infer()
        val feature = engine.readFloats(out, engine.outputCount())

        val pose = poseFromLandmarks(feature, region, photo.width, photo.height, geometry)
        // Yaw passes through unchanged, while pitch and roll are negated.
        return FacePose(
            yaw = pose.yaw,
            pitch = -pose.pitch - 3.29,
            roll = -pose.roll,
        )
    }

    @Synchronized
    override fun close() {
        engine.close()
    }
}
