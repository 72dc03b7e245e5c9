package me.didit.sdk.autodetection.tinydetect

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.truncate

// Numeric helpers used by the detector pipeline.

const val FLOAT_LOWEST = -3.4028235E38f
const val FLOAT_MAX = 3.4028235E38f

/**
 * Logistic function with a [Float] result for raw model confidence scores.
 *
 * @param x Raw model score before activation.
 * @return Bounded confidence in the range 0 to 1.
 */
fun sigmoid(x: Float): Float = 1f / (expf(-x) + 1f)

// Base-2 exponential lookup table and the polynomial and range constants used by `expf` below.
private const val EXP2F_TABLE_BITS = 5
private const val EXP2F_N = 1 shl EXP2F_TABLE_BITS

private val EXP2F_TABLE = run {
    val bits = longArrayOf(
        4607182418800017408L, 4607140297302181236L, 4607100335213349135L,
        4607062579818421073L, 4607027079437701499L, 4606993883449571754L,
        4606963042313658936L, 4606934607594512097L, 4606908631985796885L,
        4606885169335019979L, 4606864274668794914L, 4606846004218661165L,
        4606830415447468583L, 4606817567076339586L, 4606807519112221737L,
        4606800332876043653L, 4606796071031487437L, 4606794797614391156L,
        4606796578062795143L, 4606801479247646227L, 4606809569504174299L,
        4606820918663955941L, 4606835598087680144L, 4606853680698631517L,
        4606875241016906669L, 4606900355194379847L, 4606929101050434204L,
        4606961558108475497L, 4606997807633245319L, 4607037932668951391L,
        4607082018078232794L, 4607130150581978432L
    )
    DoubleArray(EXP2F_N) { i ->
        Double.fromBits(bits[i] + (i.toLong() shl (52 - EXP2F_TABLE_BITS)))
    }
}

private val EXP2F_SHIFT = Double.fromBits(4843621399236968448L)
private val EXP2F_INV_LN2_N = Double.fromBits(4609176140021203710L) * EXP2F_N
private val EXP2F_POLY0 = Double.fromBits(4588159735035929492L) / EXP2F_N / EXP2F_N / EXP2F_N
private val EXP2F_POLY1 = Double.fromBits(4597823162434634995L) / EXP2F_N / EXP2F_N
private val EXP2F_POLY2 = Double.fromBits(4604418534314627798L) / EXP2F_N

// Top 12 bits of the float encodings, used to detect large or non-finite arguments.
private val EXPF_TOP_88 = 88f.toRawBits() ushr 20
private val EXPF_TOP_INFINITY = Float.POSITIVE_INFINITY.toRawBits() ushr 20
private val EXPF_OVERFLOW = Float.fromBits(1118925335)
private val EXPF_UNDERFLOW = Float.fromBits(-1026559564)

private fun powerOfTwo(exponent: Int): Double {
    // Outside the normal double exponent range this returns NaN, which then propagates through
    // expf rather than wrapping the exponent bits.
    if (exponent !in -1022 until 1023) return Double.NaN
    val bits = (exponent + 1023L) shl 52
    return Double.fromBits(bits)
}

/**
 * Computes `e^x` from a 32-entry base-2 table and a cubic polynomial, after handling
 * infinities, NaN, overflow and underflow.
 *
 * @param x Exponent input, which may be positive, negative, or non-finite.
 * @return Positive natural-exponential value for `x`.
 */
fun expf(x: Float): Float {
    // Masking with 0x7FF drops the sign bit, so large negative and large positive inputs both take
    // the slow path below.
    val signAndExponent = x.toRawBits().ushr(20) and 0x7FF
    if (signAndExponent >= EXPF_TOP_88) {
        if (x == Float.NEGATIVE_INFINITY) return 0f
        // Reached only for NaN or positive infinity; x + x returns NaN for NaN and infinity for
        // infinity.
        if (signAndExponent >= EXPF_TOP_INFINITY) return x + x
        if (x > EXPF_OVERFLOW) return Float.POSITIVE_INFINITY
        if (x < EXPF_UNDERFLOW) return 0f
    }

    val scaled = EXP2F_INV_LN2_N * x
    // Adding and removing the shift rounds to the nearest integer.
    val kd = scaled + EXP2F_SHIFT - EXP2F_SHIFT
    val r = scaled - kd
    val modulo = EXP2F_N.toDouble()
    val tableIndex = (kd % modulo + modulo) % modulo
    val s = EXP2F_TABLE[tableIndex.toInt()] * powerOfTwo(((kd - tableIndex) / modulo).toInt())
    val z = ((EXP2F_POLY0 * r) + EXP2F_POLY1) * (r * r) + (EXP2F_POLY2 * r + 1)
    return (z * s).toFloat()
}

/**
 * Builds a non-negative-size bounding rectangle from center coordinates and dimensions.
 *
 * @param centerX Horizontal center in model pixels.
 * @param centerY Vertical center in model pixels.
 * @param width Rectangle width in model pixels.
 * @param height Rectangle height in model pixels.
 * @param make Factory that closes the constructor arguments into a bounding-box instance.
 * @return Bounding rectangle, or `null` when dimensions are negative or NaN.
 */
inline fun <T> centeredBox(
    centerX: Float,
    centerY: Float,
    width: Float,
    height: Float,
    make: (left: Float, top: Float, width: Float, height: Float) -> T
): T? {
    val top = centerY - height / 2f
    val left = centerX - width / 2f
    val right = centerX + width / 2f
    val bottom = centerY + height / 2f
    val outputWidth = right - left
    val outputHeight = bottom - top
    // NaN fails both comparisons, so the separate NaN check is still needed. For center 10 and
    // width 4, left is 8 and width stays 4.
    if (outputWidth < 0f || outputHeight < 0f) return null
    if (outputWidth.isNaN() || outputHeight.isNaN()) return null
    return make(left, top, outputWidth, outputHeight)
}

/**
 * Computes the intersection-over-union overlap score for two model-space boxes.
 *
 * @param first First axis-aligned bounding box.
 * @param second Second axis-aligned bounding box.
 * @return Overlap ratio in the range 0 to 1, or 0 when boxes do not overlap or are invalid.
 */
internal fun intersectionOverUnion(first: TinyBox, second: TinyBox): Float {
    val firstRight = first.xmin + first.width
    val firstBottom = first.ymin + first.height
    val secondRight = second.xmin + second.width
    val secondBottom = second.ymin + second.height
    // Boxes with negative width or height score 0 before any area is computed.
    if (first.xmin > firstRight || first.ymin > firstBottom) return 0f
    if (second.xmin > secondRight || second.ymin > secondBottom) return 0f
    // Boxes that only touch on an edge pass these checks but give an intersection area of 0.
    if (secondRight < first.xmin || firstRight < second.xmin) return 0f
    if (secondBottom < first.ymin || firstBottom < second.ymin) return 0f
    val intersectionLeft = stdMax(first.xmin, second.xmin)
    val intersectionTop = stdMax(first.ymin, second.ymin)
    val intersectionRight = stdMin(firstRight, secondRight)
    val intersectionBottom = stdMin(firstBottom, secondBottom)
    val intersection = area(intersectionLeft, intersectionTop, intersectionRight, intersectionBottom)
    val firstArea = area(first.xmin, first.ymin, firstRight, firstBottom)
    val secondArea = area(second.xmin, second.ymin, secondRight, secondBottom)
    val union = firstArea + secondArea - intersection
    // Two zero-area boxes give a zero union; this returns 0 instead of dividing by zero.
    return if (union > 0) intersection / union else 0f
}

internal fun regionOfInterest(width: Int, height: Int, inputSize: Int, keepAspectRatio: Boolean): RegionOfInterest {
    var roiWidth = width.toFloat()
    var roiHeight = height.toFloat()
    if (keepAspectRatio) {
        val size = inputSize.toFloat()
        val imageRatio = size / size
        if (imageRatio > roiHeight / roiWidth) {
            roiHeight = roiWidth * imageRatio
        } else {
            roiWidth = roiHeight / imageRatio
        }
    }
    return RegionOfInterest(width * 0.5f, height * 0.5f, roiWidth, roiHeight)
}

internal fun projectionMatrix(roi: RegionOfInterest, width: Int, height: Int): Projection {
    val inverseWidth = 1f / width
    val inverseHeight = 1f / height
    // The region is never rotated: cosine 1, sine 0.
    val cosine = 1f
    val sine = 0f
    // With the region centred in a frame of the same size, the scale terms are 1 and the offsets
    // 0, so normalized coordinates pass through unchanged.
    return Projection(
        roi.width * cosine * inverseWidth,
        -roi.height * sine * inverseWidth,
        inverseWidth * (roi.width * -0.5f * cosine + roi.height * 0.5f * sine + roi.centerX),
        roi.width * sine * inverseHeight,
        roi.height * cosine * inverseHeight,
        (roi.height * -0.5f * cosine - roi.width * 0.5f * sine + roi.centerY) * inverseHeight
    )
}

private fun roiCorners(roi: RegionOfInterest): FloatArray {
    val cosine = (cos(0.0) * 0.5).toFloat()
    val sine = (sin(0.0) * 0.5).toFloat()
    val firstX = roi.centerX - roi.height * sine - roi.width * cosine
    val firstY = roi.centerY + roi.height * cosine - roi.width * sine
    val secondX = roi.centerX + roi.height * sine - roi.width * cosine
    val secondY = roi.centerY - roi.height * cosine - roi.width * sine
    return floatArrayOf(
        firstX,
        firstY,
        secondX,
        secondY,
        roi.centerX * 2f - firstX,
        roi.centerY * 2f - firstY,
        roi.centerX * 2f - secondX,
        roi.centerY * 2f - secondY
    )
}

// Gaussian elimination with partial pivoting; solves in place and returns [b].
private fun solveLinearSystem(a: Array<DoubleArray>, b: DoubleArray): DoubleArray {
    val size = b.size
    for (col in 0 until size) {
        var pivot = col
        for (row in col + 1 until size) {
            if (abs(a[row][col]) > abs(a[pivot][col])) pivot = row
        }
        // Near-zero pivots mean the four corners cannot define a transform; this throws
        // IllegalStateException instead of dividing by almost zero.
        if (abs(a[pivot][col]) < 2.220446049250313e-14) {
            throw IllegalStateException("degenerate region of interest")
        }
        if (pivot != col) {
            for (index in col until size) {
                val value = a[col][index]
                a[col][index] = a[pivot][index]
                a[pivot][index] = value
            }
            val value = b[col]
            b[col] = b[pivot]
            b[pivot] = value
        }
        // The reciprocal is negated so the row update below can add rather than subtract.
        val pivotScale = -(1.0 / a[col][col])
        for (row in col + 1 until size) {
            val factor = a[row][col] * pivotScale
            for (index in col + 1 until size) a[row][index] += factor * a[col][index]
            b[row] += factor * b[col]
        }
    }
    for (row in size - 1 downTo 0) {
        var value = b[row]
        for (col in row + 1 until size) value -= a[row][col] * b[col]
        b[row] = value / a[row][row]
    }
    return b
}

private fun perspectiveTransform(source: FloatArray, destination: DoubleArray): DoubleArray {
    val a = Array(8) { DoubleArray(8) }
    val b = DoubleArray(8)
    // Rows 0-3 hold the x equation and rows 4-7 the y equation for each corner pair, so source and
    // destination need at least 8 values in the same corner order.
    for (point in 0 until 4) {
        val sx = source[point * 2].toDouble()
        val sy = source[point * 2 + 1].toDouble()
        val dx = destination[point * 2]
        val dy = destination[point * 2 + 1]
        a[point][0] = sx
        a[point][1] = sy
        a[point][2] = 1.0
        a[point][6] = (-sx * dx).toFloat().toDouble()
        a[point][7] = (-sy * dx).toFloat().toDouble()
        a[point + 4][3] = sx
        a[point + 4][4] = sy
        a[point + 4][5] = 1.0
        a[point + 4][6] = (-sx * dy).toFloat().toDouble()
        a[point + 4][7] = (-sy * dy).toFloat().toDouble()
        b[point] = dx
        b[point + 4] = dy
    }
    // The eight solved coefficients gain a ninth entry of 1.0, filling a row-major 3x3 perspective
    // matrix for invert3x3.
    return solveLinearSystem(a, b) + 1.0
}

private fun invert3x3(s: DoubleArray): DoubleArray {
    fun at(row: Int, col: Int): Double = s[row * 3 + col]

    val determinant = at(0, 0) *
        (at(1, 1) * at(2, 2) - at(1, 2) * at(2, 1)) -
        at(0, 1) *
        (at(1, 0) * at(2, 2) - at(1, 2) * at(2, 0)) +
        at(0, 2) *
        (at(1, 0) * at(2, 1) - at(1, 1) * at(2, 0))
    // Throws IllegalStateException when the corners collapse to a singular transform.
    check(determinant != 0.0) { "singular region of interest transform" }
    val inverseDeterminant = 1.0 / determinant
    return doubleArrayOf(
        (at(1, 1) * at(2, 2) - at(1, 2) * at(2, 1)) * inverseDeterminant,
        (at(0, 2) * at(2, 1) - at(0, 1) * at(2, 2)) * inverseDeterminant,
        (at(0, 1) * at(1, 2) - at(0, 2) * at(1, 1)) * inverseDeterminant,
        (at(1, 2) * at(2, 0) - at(1, 0) * at(2, 2)) * inverseDeterminant,
        (at(0, 0) * at(2, 2) - at(0, 2) * at(2, 0)) * inverseDeterminant,
        (at(0, 2) * at(1, 0) - at(0, 0) * at(1, 2)) * inverseDeterminant,
        (at(1, 0) * at(2, 1) - at(1, 1) * at(2, 0)) * inverseDeterminant,
        (at(0, 1) * at(2, 0) - at(0, 0) * at(2, 1)) * inverseDeterminant,
        (at(0, 0) * at(1, 1) - at(0, 1) * at(1, 0)) * inverseDeterminant
    )
}

internal fun sourceSamplingMatrix(roi: RegionOfInterest, inputSize: Int): DoubleArray {
    val size = inputSize.toDouble()
    val source = roiCorners(roi)
    val destination = doubleArrayOf(0.0, size, 0.0, 0.0, size, 0.0, size, size)
    // Inverting the region-to-model transform gives the mapping from model pixels back to source
    // pixels used for sampling.
    return invert3x3(perspectiveTransform(source, destination))
}

// Converts a projected normalized coordinate to a pixel value, truncating toward zero, capping
// it to the output dimension, and flooring at zero.
private fun toPixel(value: Float, size: Int): Float {
    // For size 640, -3.7 becomes 0 and 650.9 becomes 640.
    val truncated = truncate(value)
    val clamped = if (size.toFloat() < truncated) size.toFloat() else truncated
    return if (clamped <= 0f) 0f else clamped
}

/**
 * Projects a normalized model bounding box back into source-frame pixel coordinates.
 *
 * @param box Normalized model-space box.
 * @param matrix Projection from normalized model space to normalized frame space.
 * @param width Source frame width in pixels.
 * @param height Source frame height in pixels.
 * @return Output-frame bounding box in pixels.
 */
internal fun pixelBox(box: TinyBox, matrix: Projection, width: Int, height: Int): TinyBoundingBox {
    val right = box.xmin + box.width
    val bottom = box.ymin + box.height
    var minX = Float.MAX_VALUE
    var minY = Float.MAX_VALUE
    var maxX = -Float.MAX_VALUE
    var maxY = -Float.MAX_VALUE
    for (corner in 0 until 4) {
        // Corner 0 is (xmin, ymin), 1 is (right, ymin), 2 is (right, bottom), 3 is (xmin, bottom);
        // taking min and max over all four keeps the result ordered even if the projection flips
        // an axis.
        val x = if (corner == 0 || corner == 3) box.xmin else right
        val y = if (corner < 2) box.ymin else bottom
        val projectedX = matrix.x(x, y)
        val projectedY = matrix.y(x, y)
        minX = stdMin(minX, projectedX)
        minY = stdMin(minY, projectedY)
        maxX = stdMax(maxX, projectedX)
        maxY = stdMax(maxY, projectedY)
    }
    val widthNorm = width.toFloat()
    val heightNorm = height.toFloat()
    return TinyBoundingBox(
        toPixel(minX * widthNorm, width),
        toPixel(minY * heightNorm, height),
        toPixel((maxX - minX) * widthNorm, width),
        toPixel((maxY - minY) * heightNorm, height)
    )
}

// Expands packed 0xAARRGGBB ints into R, G, B, A bytes.
fun IntArray.toRgba(target: ByteArray, offset: Int = 0, length: Int = size) {
    // target must hold at least offset + length * 4 bytes; toByte keeps only the low 8 bits of
    // each shifted channel.
    for (index in 0 until length) {
        val pixel = this[index]
        val base = offset + index * 4
        target[base] = (pixel shr 16).toByte()
        target[base + 1] = (pixel shr 8).toByte()
        target[base + 2] = pixel.toByte()
        target[base + 3] = (pixel ushr 24).toByte()
    }
}

// Private geometry helper.
private fun area(xmin: Float, ymin: Float, xmax: Float, ymax: Float): Float = (xmax - xmin) * (ymax - ymin)

/**
 * Returns a whenever a < b is false, including ties and a NaN in either argument.
 */
fun stdMax(a: Float, b: Float): Float = if (a < b) b else a

/**
 * Returns a whenever b < a is false, so a NaN b never replaces a running minimum.
 */
fun stdMin(a: Float, b: Float): Float = if (b < a) b else a
