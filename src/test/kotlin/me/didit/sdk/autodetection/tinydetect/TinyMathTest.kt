/*
 * Checks the detector's geometry helpers: intersection over union of two boxes, how
 * regionOfInterest and projectionMatrix carry normalized model boxes onto frame pixels through
 * pixelBox, and face suppression in faceDetections. Each test builds its boxes with the local box
 * helper, so TinyBox needs only a corner and a size. The projection test traces both the
 * kept-aspect case and the stretched case to exact pixel boxes.
 */
package me.didit.sdk.autodetection.tinydetect

import me.didit.sdk.autodetection.tinydetect.face.FaceDetectorOptions
import me.didit.sdk.autodetection.tinydetect.face.faceDetections
import org.junit.Assert.assertEquals
import org.junit.Test

class TinyMathTest {
    /**
     * Anonymous TinyBox from its min corner and size; width and height may be zero or negative, as
     * the degenerate cases below use.
     */
    private fun box(x: Float, y: Float, w: Float, h: Float) = object : TinyBox {
        override val xmin = x
        override val ymin = y
        override val width = w
        override val height = h
    }

    @Test
    fun overlapIsIntersectionOverUnion() {
        assertEquals(1f, intersectionOverUnion(box(0f, 0f, 2f, 2f), box(0f, 0f, 2f, 2f)), 1e-6f)
        // 1x2 shared out of 2x2 + 2x2 - 1x2
        assertEquals(2f / 6f, intersectionOverUnion(box(0f, 0f, 2f, 2f), box(1f, 0f, 2f, 2f)), 1e-6f)
        // Boxes that only touch along x = 1 share an edge but no area, so the result is exactly
        // zero.
        assertEquals(0f, intersectionOverUnion(box(0f, 0f, 1f, 1f), box(1f, 0f, 1f, 1f)), 0f)
        assertEquals(0f, intersectionOverUnion(box(0f, 0f, 1f, 1f), box(3f, 3f, 1f, 1f)), 0f)
        // A negative width, and two zero-size boxes whose union is zero, both give exactly zero
        // rather than a negative or undefined ratio.
        assertEquals(0f, intersectionOverUnion(box(0f, 0f, -1f, 1f), box(0f, 0f, 1f, 1f)), 0f)
        assertEquals(0f, intersectionOverUnion(box(0f, 0f, 0f, 0f), box(0f, 0f, 0f, 0f)), 0f)
    }

    @Test
    fun modelBoxesProjectToFramePixels() {
        // A square model input over a 200x100 frame: kept aspect pads the short side.
        val roi = regionOfInterest(200, 100, 64, keepAspectRatio = true)
        // The square region takes the long side, so it reaches 50 px beyond the frame above and
        // below the 100 px height.
        assertEquals(200f, roi.width, 0f)
        assertEquals(200f, roi.height, 0f)
        val projection = projectionMatrix(roi, 200, 100)
        // Traced: x = 0.25 * 200 = 50 and width = 0.5 * 200 = 100; y = 0.25 * 200 - 50 = 0 and
        // height = 0.5 * 200 = 100.
        val pixels = pixelBox(box(0.25f, 0.25f, 0.5f, 0.5f), projection, 200, 100)
        assertEquals(TinyBoundingBox(50f, 0f, 100f, 100f), pixels)
        // Stretched input maps normalized coordinates straight onto the frame.
        val stretched = projectionMatrix(regionOfInterest(200, 100, 64, keepAspectRatio = false), 200, 100)
        // Each axis scales on its own: 0.1 * 200 = 20, 0.1 * 100 = 10, 0.5 * 200 = 100, 0.5 * 100
        // = 50.
        assertEquals(TinyBoundingBox(20f, 10f, 100f, 50f), pixelBox(box(0.1f, 0.1f, 0.5f, 0.5f), stretched, 200, 100))
    }

    @Test
    fun faceSuppressionKeepsAFaceThatGroupsWithNothing() {
        // Two confident anchors with zero-size boxes: neither overlaps anything, itself included.
        val scores = FloatArray(896) { -100f }.apply { this[0] = 10f; this[500] = 10f }
        val roi = regionOfInterest(128, 128, 128, keepAspectRatio = true)
        // The first output holds 896 anchors of 16 values, all zero, and the second holds their
        // scores; since zero-size boxes have zero overlap, each confident anchor forms its own
        // group and must still give a face.
        val frame = TinyFrame(128, 128, projectionMatrix(roi, 128, 128), listOf(FloatArray(896 * 16), scores))
        assertEquals(2, faceDetections(frame, FaceDetectorOptions()).size)
    }
}
