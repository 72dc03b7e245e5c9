/*
 * Checks that poseFromLandmarks recovers yaw, pitch and roll by fitting a rotation between
 * landmarks and a PoseGeometry, and that readGeometry reads a usable geometry from the smallest
 * bundled pose model. The landmarks helper turns the reference points by known angles and writes
 * them in the network's coordinates, so the fit can be compared with the angles it was built from.
 */
package me.didit.sdk.autodetection.tinydetect.pose

import java.io.File
import kotlin.math.cos
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Test

class PoseFromLandmarksTest {
    /**
     * Five reference points as x, y, z triples, all weighted equally.
     */
    private val face = PoseGeometry(
        points = doubleArrayOf(-0.3, 0.3, 0.0, 0.3, 0.3, 0.0, 0.0, 0.0, 0.25, -0.2, -0.35, 0.05, 0.2, -0.35, 0.05),
        weights = doubleArrayOf(1.0, 1.0, 1.0, 1.0, 1.0),
    )

    /** Landmarks of [face] turned by R = Rz(roll) Ry(yaw) Rx(pitch), as the network reports them. */
    private fun landmarks(yaw: Double, pitch: Double, roll: Double): FloatArray {
        val (y, p, r) = listOf(yaw, pitch, roll).map(Math::toRadians)
        val rx = arrayOf(doubleArrayOf(1.0, 0.0, 0.0), doubleArrayOf(0.0, cos(p), -sin(p)), doubleArrayOf(0.0, sin(p), cos(p)))
        val ry = arrayOf(doubleArrayOf(cos(y), 0.0, sin(y)), doubleArrayOf(0.0, 1.0, 0.0), doubleArrayOf(-sin(y), 0.0, cos(y)))
        val rz = arrayOf(doubleArrayOf(cos(r), -sin(r), 0.0), doubleArrayOf(sin(r), cos(r), 0.0), doubleArrayOf(0.0, 0.0, 1.0))
        fun mul(a: Array<DoubleArray>, b: Array<DoubleArray>) =
            Array(3) { i -> DoubleArray(3) { j -> (0 until 3).sumOf { a[i][it] * b[it][j] } } }
        // Multiplying as Rz(Ry Rx) applies pitch first and roll last, the order the fit must undo.
        val m = mul(rz, mul(ry, rx))
        return FloatArray(face.count * 3) { k ->
            val i = k / 3
            val q = DoubleArray(3) { row -> (0 until 3).sumOf { m[row][it] * face.points[i * 3 + it] } }
            when (k % 3) {
                // Model coordinates become the network's: x is shifted by 0.5, y is flipped around
                // 0.5 so it grows downward, and z is negated; a point turned to (0.3, 0.3, 0) is
                // reported as (0.8, 0.2, 0).
                0 -> (q[0] + 0.5).toFloat()
                1 -> (0.5 - q[1]).toFloat()
                else -> (-q[2]).toFloat()
            }
        }
    }

    @Test
    fun theFittedRotationGivesBackTheHeadAngles() {
        // A unit region at the origin with no rotation, and a 1x1 frame, so the angles come from
        // the landmarks alone.
        val region = PoseRegion(cx = 0.0, cy = 0.0, width = 1.0, height = 1.0, rotation = 0.0)
        val pose = poseFromLandmarks(landmarks(20.0, -10.0, 5.0), region, 1, 1, face)
        assertEquals(20.0, pose.yaw, 1e-3)
        assertEquals(-10.0, pose.pitch, 1e-3)
        assertEquals(5.0, pose.roll, 1e-3)
    }

    @Test
    fun theSmallestPoseModelHoldsItsGeometry() {
        // Reads the model file from the test resources; the checks are that it holds three points
        // with three coordinates each.
        val geometry = readGeometry(File(javaClass.getResource("/models/didit_model_tiny_pose.bin")!!.toURI()).readBytes())
        assertEquals(3, geometry.count)
        assertEquals(geometry.count * 3, geometry.points.size)
    }
}
