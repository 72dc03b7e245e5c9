package me.didit.sdk.autodetection.tinydetect.pose

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import me.didit.sdk.features.face.detection.FacePose

/**
 * Head pose, in degrees, from the pose network's landmarks. The network reports (x, y, z) per
 * landmark as fractions of [region], z on the x scale; they are mapped into photo pixels, turned
 * into the geometry's axes (y up, z towards the viewer) and fitted to [geometry]. The fitted
 * rotation R = Rz(roll) Ry(yaw) Rx(pitch) gives the angles.
 */
internal fun poseFromLandmarks(
    landmarks: FloatArray,
    region: PoseRegion,
    photoWidth: Int,
    photoHeight: Int,
    geometry: PoseGeometry,
): FacePose {
    val count = minOf(landmarks.size / 3, geometry.count)
    check(count >= 3) { "pose network returned too few landmarks" }
    val cosine = cos(region.rotation)
    val sine = sin(region.rotation)
    val observed = DoubleArray(count * 3)
    for (i in 0 until count) {
        val x = landmarks[i * 3] - 0.5
        val y = landmarks[i * 3 + 1] - 0.5
        observed[i * 3] = ((cosine * x - sine * y) * region.width + region.cx) * photoWidth
        observed[i * 3 + 1] = -((sine * x + cosine * y) * region.height + region.cy) * photoHeight
        observed[i * 3 + 2] = -landmarks[i * 3 + 2] * region.width * photoWidth
    }
    val r = procrustes(geometry.points, observed, geometry.weights, count).rotation
    return FacePose(
        yaw = Math.toDegrees(asin((-r[2][0]).coerceIn(-1.0, 1.0))),
        pitch = Math.toDegrees(atan2(r[2][1], r[2][2])),
        roll = Math.toDegrees(atan2(r[1][0], r[0][0])),
    )
}

/**
 * Weighted similarity fit of the first [count] (x, y, z) points of [source] onto [target]
 * (Horn's quaternion method): the rotation and scale that best map the centred source onto the
 * centred target.
 */
internal fun procrustes(source: DoubleArray, target: DoubleArray, weights: DoubleArray, count: Int): Procrustes {
    val total = (0 until count).sumOf { weights[it] }
    val sourceMean = DoubleArray(3) { axis -> (0 until count).sumOf { weights[it] * source[it * 3 + axis] } / total }
    val targetMean = DoubleArray(3) { axis -> (0 until count).sumOf { weights[it] * target[it * 3 + axis] } / total }
    // s[a][b] = sum of w * source_a * target_b over the centred points.
    val s = Array(3) { DoubleArray(3) }
    var sourceNorm = 0.0
    for (i in 0 until count) {
        for (a in 0 until 3) {
            val from = source[i * 3 + a] - sourceMean[a]
            sourceNorm += weights[i] * from * from
            for (b in 0 until 3) s[a][b] += weights[i] * from * (target[i * 3 + b] - targetMean[b])
        }
    }
    val n = arrayOf(
        doubleArrayOf(s[0][0] + s[1][1] + s[2][2], s[1][2] - s[2][1], s[2][0] - s[0][2], s[0][1] - s[1][0]),
        doubleArrayOf(s[1][2] - s[2][1], s[0][0] - s[1][1] - s[2][2], s[0][1] + s[1][0], s[2][0] + s[0][2]),
        doubleArrayOf(s[2][0] - s[0][2], s[0][1] + s[1][0], -s[0][0] + s[1][1] - s[2][2], s[1][2] + s[2][1]),
        doubleArrayOf(s[0][1] - s[1][0], s[2][0] + s[0][2], s[1][2] + s[2][1], -s[0][0] - s[1][1] + s[2][2]),
    )
    val (w, x, y, z) = largestEigenvector(n)
    val rotation = arrayOf(
        doubleArrayOf(1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y)),
        doubleArrayOf(2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x)),
        doubleArrayOf(2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y)),
    )
    // The scale is trace(R S) over the source spread.
    var aligned = 0.0
    for (a in 0 until 3) for (b in 0 until 3) aligned += rotation[b][a] * s[a][b]
    return Procrustes(rotation, aligned / sourceNorm)
}

/** Unit eigenvector of the largest eigenvalue of a symmetric matrix, by cyclic Jacobi rotations. */
private fun largestEigenvector(matrix: Array<DoubleArray>): DoubleArray {
    val size = matrix.size
    val a = Array(size) { matrix[it].copyOf() }
    val v = Array(size) { i -> DoubleArray(size) { j -> if (i == j) 1.0 else 0.0 } }
    for (sweep in 0 until 50) {
        var off = 0.0
        for (p in 0 until size) for (q in p + 1 until size) off += a[p][q] * a[p][q]
        if (off < 1e-30) break
        for (p in 0 until size) {
            for (q in p + 1 until size) {
                if (a[p][q] == 0.0) continue
                val theta = (a[q][q] - a[p][p]) / (2 * a[p][q])
                val t = (if (theta >= 0) 1.0 else -1.0) / (abs(theta) + sqrt(theta * theta + 1))
                val c = 1 / sqrt(t * t + 1)
                val s = t * c
                for (k in 0 until size) {
                    val kp = a[k][p]
                    val kq = a[k][q]
                    a[k][p] = c * kp - s * kq
                    a[k][q] = s * kp + c * kq
                }
                for (k in 0 until size) {
                    val pk = a[p][k]
                    val qk = a[q][k]
                    a[p][k] = c * pk - s * qk
                    a[q][k] = s * pk + c * qk
                }
                for (k in 0 until size) {
                    val kp = v[k][p]
                    val kq = v[k][q]
                    v[k][p] = c * kp - s * kq
                    v[k][q] = s * kp + c * kq
                }
            }
        }
    }
    val best = (0 until size).maxBy { a[it][it] }
    return DoubleArray(size) { v[it][best] }
}
