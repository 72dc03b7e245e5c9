/*
 * Turns a captured image into a normalised quality score for one small convolutional net.
 * windowPlanes cuts a fixed square around a point slightly above the image centre and converts it
 * to Y/Cb/Cr with mirrored edges. It then resizes each plane to 256x256, by area averaging when
 * shrinking and by bilinear sampling when growing. netScore quantises the planes to bytes and runs
 * a stride-2 3x3 convolution on luma. It appends 2x2-averaged chroma as two extra channels, then
 * applies the blocks and an averaged linear head. Feature arrays alternate between channel-major
 * and pixel-major layouts.
 */
@file:JvmName("E3ModelKt")

package me.didit.sdk.features.face.quality

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import me.didit.sdk.features.face.capture.jsRound

// Fixed centre window, as a fraction of the shorter image side, and its crop scale.
private const val WINDOW_SQUARE = 0.49
private const val WINDOW_PORTRAIT = 0.69
private const val WINDOW_LANDSCAPE = 0.60
private const val CROP_SCALE = 1.3
/**
 * The window centre sits at 46.5% of the image height, so the crop leans toward the top.
 */
private const val WINDOW_CENTRE_Y = 0.465

/**
 * Side of every plane fed to the net; firstConv and the chroma averaging index rows with this
 * stride.
 */
private const val SIDE = 256

private const val HALF = SIDE shr 1

// Every byte value scaled to [0, 1] and shifted by -0.5.
private val UNIT = FloatArray(256) { i -> (i / 255.0 - 0.5).toFloat() }

/** Rounds half to even, as Python's round() does. */
fun pyRound(value: Double): Double {
    // Ties go to the even neighbour: 2.5 gives 2, 3.5 gives 4, and -2.5 (floor -3, odd) gives -2.
    val floor = kotlin.math.floor(value)
    val frac = value - floor
    return when {
        frac == 0.5 -> if (floor % 2 != 0.0) floor + 1 else floor
        frac > 0.5 -> floor + 1
        else -> floor
    }
}

// Output channels of the first conv and of each block. The first block's input also carries the
// two chroma planes, appended at channel WIDTHS[0], so it has WIDTHS[0]+2 channels.
internal val WIDTHS = intArrayOf(16, 32, 64, 96, 128)

/**
 * Clamps to 0..255 before rounding, so unclamped chroma such as 255.46 maps to 255 and the result
 * is always a valid UNIT index.
 */
private fun toByte(v: Double): Int = when {
    v < 0.0 -> 0
    v > 255.0 -> 255
    else -> v.jsRound().toInt()
}

private fun windowGeometry(width: Int, height: Int): Window {
    // Sides within 10% of each other count as square; a 480x640 frame differs by 160/640 = 0.25,
    // so it takes the portrait fraction.
    val square = abs(width - height).toDouble() / max(width, height) < 0.1
    val base = if (square) WINDOW_SQUARE else if (height > width) WINDOW_PORTRAIT else WINDOW_LANDSCAPE
    val wSide = base * min(width, height)
    val cx = width * 0.5
    val cy = height * WINDOW_CENTRE_Y
    val left = cx - wSide / 2
    val top = cy - wSide / 2
    val right = cx + wSide / 2
    val bottom = cy + wSide / 2
    // Tracing 480x640: wSide = 0.69*480 = 331.2, the centre is (240, 297.6) and side = 430.56,
    // which gives origin 25, 82 and side 431 after pyRound.
    val side = max(right - left, bottom - top) * CROP_SCALE
    // The origin may be negative or reach past the image; nativePlanes mirrors such coordinates
    // instead of clipping the window.
    val x = pyRound(((left + right) / 2 - side / 2)).toInt()
    val y = pyRound(((top + bottom) / 2 - side / 2)).toInt()
    val s = max(2.0, pyRound(side)).toInt()
    return Window(x, y, s)
}

/** Fixed-point BT.601 luma and unclamped chroma for the window, reflected at the image edges. */
private fun nativePlanes(image: E3Image, window: Window): E3Planes {
    val side = window.side
    val total = side * side
    val y = FloatArray(total)
    val u = FloatArray(total)
    val v = FloatArray(total)
    // The three luma weights sum to 16384 = 2^14 and 8192 is half of that, so the shift rounds to
    // nearest: white (255,255,255) gives exactly 255.
    val yRound = 8192
    val lumaR = 4899
    val lumaG = 9617
    val lumaB = 1868
    // Column reflections are the same for every row, so they are computed once.
    val reflectXs = IntArray(side) { col -> reflect(window.left + col, image.width) }
    for (row in 0 until side) {
        val reflectedRow = reflect(window.top + row, image.height)
        val source = reflectedRow * image.width
        var destination = row * side
        for (col in 0 until side) {
            val rgb = image.rgb(source + reflectXs[col])
            val r = rgb shr 16
            val g = (rgb shr 8) and 0xFF
            val b = rgb and 0xFF
            val yValue = (lumaR * r + lumaG * g + lumaB * b + yRound) shr 14
            y[destination] = yValue.toFloat()
            // Chroma is left unclamped: pure blue gives Y = 29 and Cb = 128 + 0.564*226 ≈ 255.46,
            // which netScore later clamps through toByte.
            u[destination] = (128.0 + 0.564 * (b - yValue)).toFloat()
            v[destination] = (128.0 + 0.713 * (r - yValue)).toFloat()
            destination++
        }
    }
    return E3Planes(y, u, v)
}

/** Area resampling: the fractional coverage of each source pixel for one output pixel. */
private fun areaTable(source: Int, target: Int): Array<AreaTaps> {
    // With source 431 and target 256, scale ≈ 1.684; output 0 spans [0, 1.684), covering pixel 0
    // fully and 0.684 of pixel 1, and these normalise to weights ≈ 0.594 and 0.406.
    val scale = source.toDouble() / target
    return Array(target) { out ->
        val from = out * scale
        val to = from + scale
        val first = kotlin.math.floor(from).toInt()
        var last = first
        // last stops at the first pixel that starts at or past to and never passes source, so the
        // taps stay in bounds when rounding pushes to beyond the edge.
        while (last < to && last < source) last++
        val weights = DoubleArray(last - first) { k ->
            val low = (first + k).toDouble()
            val high = low + 1
            min(to, high) - max(from, low)
        }
        // Dividing by scale turns each covered length into a fraction of the output pixel's span.
        for (k in weights.indices) weights[k] = weights[k] / scale
        AreaTaps(first, weights)
    }
}

private fun resizeArea(plane: FloatArray, side: Int, target: Int): FloatArray {
    // Separable: one table serves both axes because the plane is square; rows are resized first
    // into a side-by-target buffer, then columns.
    val taps = areaTable(side, target)
    val horizontal = FloatArray(side * target)
    val result = FloatArray(target * target)

    for (row in 0 until side) {
        for (column in 0 until target) {
            val tap = taps[column]
            var total = 0.0
            for (k in tap.weights.indices) total += tap.weights[k] * plane[row * side + tap.start + k]
            horizontal[row * target + column] = total.toFloat()
        }
    }
    for (row in 0 until target) {
        val tap = taps[row]
        for (column in 0 until target) {
            var total = 0.0
            for (k in tap.weights.indices) total += tap.weights[k] * horizontal[(tap.start + k) * target + column]
            result[row * target + column] = total.toFloat()
        }
    }
    return result
}

private fun resizeLinear(plane: FloatArray, side: Int, target: Int): FloatArray {
    val result = FloatArray(target * target)
    val scale = side.toDouble() / target
    val lowerX = IntArray(target)
    val upperX = IntArray(target)
    val fractionX = FloatArray(target)
    for (i in 0 until target) {
        // Pixel centres are aligned: with side 200 and target 256, output 0 maps to -0.109 and is
        // clamped to 0, while output 255 maps to 199.1 and snaps to the last pixel with fraction
        // 0.
        val source = (i + 0.5) * scale - 0.5
        val clamped = if (source < 0) 0.0 else source
        val floor = kotlin.math.floor(clamped)
        val index = if (floor < side - 1) floor else (side - 1).toDouble()
        val fraction = if (floor < side - 1) clamped - index else 0.0
        lowerX[i] = index.toInt()
        upperX[i] = min(lowerX[i] + 1, side - 1)
        fractionX[i] = fraction.toFloat()
    }
    for (row in 0 until target) {
        val lower = lowerX[row] * side
        val upper = upperX[row] * side
        val fraction = fractionX[row].toDouble()
        for (column in 0 until target) {
            val start = lower + lowerX[column]
            val end = lower + upperX[column]
            val x = fractionX[column].toDouble()
            val top = plane[start] * (1 - x) + plane[end] * x
            val bottom = plane[upper + lowerX[column]] * (1 - x) + plane[upper + upperX[column]] * x
            result[row * target + column] = (top * (1 - fraction) + bottom * fraction).toFloat()
        }
    }
    return result
}

private fun resize(plane: FloatArray, side: Int): FloatArray {
    // Returns the input array itself, not a copy, when no resizing is needed.
    if (side == SIDE) return plane
    return if (side > SIDE) resizeArea(plane, side, SIDE) else resizeLinear(plane, side, SIDE)
}

/** Full preprocessing: fixed centre window -> reflect-padded Y/Cb/Cr -> 256x256 planes. */
fun windowPlanes(image: E3Image): E3Planes {
    val window = windowGeometry(image.width, image.height)
    val native = nativePlanes(image, window)
    val side = window.side
    return E3Planes(resize(native.y, side), resize(native.u, side), resize(native.v, side))
}

/** 3x3 stride-2 zero-pad conv then ReLU (256x256 in, 128x128 out). Writes only [outputs] channels. */
private fun firstConv(input: FloatArray, layer: E3Layer, outputs: Int, out: FloatArray) {
    // Weights are 9 contiguous values per output channel, ordered ky*3+kx; the output is
    // channel-major with 128x128 pixels per channel.
    val w = layer.w
    val b = layer.b
    val patch = DoubleArray(9)
    val side = 128
    for (y in 0 until side) {
        for (x in 0 until side) {
            for (ky in 0..2) {
                for (kx in 0..2) {
                    val iy = y * 2 - 1 + ky
                    val ix = x * 2 - 1 + kx
                    // Only negative coordinates need padding: the largest index is 127*2 - 1 + 2 =
                    // 255, the last valid row or column.
                    patch[ky * 3 + kx] = if (iy < 0 || ix < 0) 0.0 else input[iy * SIDE + ix].toDouble()
                }
            }
            val pixel = y * side + x
            var weightIndex = 0
            for (o in 0 until outputs) {
                var acc = 0.0
                acc += w[weightIndex] * patch[0]
                acc += w[weightIndex + 1] * patch[1]
                acc += w[weightIndex + 2] * patch[2]
                acc += w[weightIndex + 3] * patch[3]
                acc += w[weightIndex + 4] * patch[4]
                acc += w[weightIndex + 5] * patch[5]
                acc += w[weightIndex + 6] * patch[6]
                acc += w[weightIndex + 7] * patch[7]
                acc += w[weightIndex + 8] * patch[8]
                acc += b[o]
                out[o * side * side + pixel] = if (acc > 0) acc.toFloat() else 0f
                weightIndex += 9
            }
        }
    }
}

/** Depthwise 3x3 stride 2 zero-pad (left/top pad only), bias, ReLU; channels are independent. */
private fun depthwise(
    input: FloatArray,
    channels: Int,
    size: Int,
    layer: E3Layer,
): FloatArray {
    // Reads channel-major input and writes pixel-major output, the layout pointwise expects; with
    // the even sizes netScore passes, x + 1 and the next row stay inside the plane.
    val w = layer.w
    val b = layer.b
    val output = size shr 1
    val result = FloatArray(output * output * channels)
    for (c in 0 until channels) {
        val planeOffset = c * size * size
        val weightBase = c * 9
        for (oy in 0 until output) {
            val y = oy * 2
            val rowMid = planeOffset + y * size
            val rowUp = rowMid - size
            val rowDown = rowMid + size
            for (ox in 0 until output) {
                val x = ox * 2
                var acc = 0.0
                // At y = 0 the row above is padding and contributes nothing; the same holds for
                // the left column at x = 0.
                if (y > 0) {
                    if (x > 0) acc += w[weightBase].toDouble() * input[rowUp + x - 1]
                    acc += w[weightBase + 1].toDouble() * input[rowUp + x]
                    acc += w[weightBase + 2].toDouble() * input[rowUp + x + 1]
                }
                if (x > 0) acc += w[weightBase + 3].toDouble() * input[rowMid + x - 1]
                acc += w[weightBase + 4].toDouble() * input[rowMid + x]
                acc += w[weightBase + 5].toDouble() * input[rowMid + x + 1]
                if (x > 0) acc += w[weightBase + 6].toDouble() * input[rowDown + x - 1]
                acc += w[weightBase + 7].toDouble() * input[rowDown + x]
                acc += w[weightBase + 8].toDouble() * input[rowDown + x + 1]
                acc += b[c]
                result[(oy * output + ox) * channels + c] = if (acc > 0) acc.toFloat() else 0f
            }
        }
    }
    return result
}

/**
 * 1x1 channel mix. featured is (px, channelsIn); output is channel-major (outChannels, px).
 */
private fun pointwise(
    featured: FloatArray,
    channelsIn: Int,
    px: Int,
    layer: E3Layer,
    outputs: Int,
): FloatArray {
    // Weights are row-major, one row of channelsIn values per output channel; the channel-major
    // output feeds the next depthwise step or the head.
    val w = layer.w
    val b = layer.b
    val output = FloatArray(outputs * px)
    for (pixel in 0 until px) {
        val featureOffset = pixel * channelsIn
        for (channel in 0 until outputs) {
            var acc = b[channel].toDouble()
            val weightOffset = channel * channelsIn
            for (feature in 0 until channelsIn) {
                acc += w[weightOffset + feature].toDouble() * featured[featureOffset + feature]
            }
            output[channel * px + pixel] = if (acc > 0) acc.toFloat() else 0f
        }
    }
    return output
}

/** Forward pass of one net -> score normalized by the net's mu and sd. */
fun netScore(net: E3Net, planes: E3Planes): Double {
    val hh = HALF
    val luma = FloatArray(SIDE * SIDE)
    // Luma is rounded to a byte and mapped by UNIT into [-0.5, 0.5]; Y = 128 becomes 128/255 - 0.5
    // ≈ 0.002.
    for (i in 0 until SIDE * SIDE) luma[i] = UNIT[toByte(planes.y[i].toDouble())]

    // conv1: the 2x2-averaged chroma planes join right after WIDTHS[0] conv channels.
    val width = WIDTHS[0] + 2
    // Holds WIDTHS[0] = 16 conv channels plus two chroma channels, each 128x128, in channel-major
    // order.
    var x = FloatArray(width * hh * hh)
    firstConv(luma, net.c1, WIDTHS[0], x)
    arrayOf(planes.u, planes.v).forEachIndexed { index, c ->
        for (sy in 0 until hh) {
            for (sx in 0 until hh) {
                val source = sy * 2 * SIDE + sx * 2
                // Each 128x128 chroma value averages the 2x2 block at (2*sy, 2*sx), then goes
                // through the same byte clamp and UNIT mapping as luma.
                val avg = (c[source].toDouble() + c[source + 1] + c[source + SIDE] + c[source + SIDE + 1]) / 4
                x[(WIDTHS[0] + index) * hh * hh + sy * hh + sx] = UNIT[toByte(avg)]
            }
        }
    }

    // Blocks: depthwise 3x3 stride 2 (+bias+ReLU) then pointwise 1x1 (+bias+ReLU).
    var inChannels = width
    var size = hh
    var inIndex = 0
    for (block in net.blocks) {
        // Incremented before use, so block k (counting from 1) takes WIDTHS[k] output channels,
        // and its input count is the previous width, which is 18 for the first block.
        inIndex++
        val depthwise = depthwise(x, inChannels, size, block.depthwise)
        // Each depthwise step halves the side, giving 128, 64, 32, 16, 8 over four blocks;
        // pointwise keeps the side.
        size = size shr 1
        val pointwise = pointwise(depthwise, inChannels, size * size, block.pointwise, WIDTHS[inIndex])
        x = pointwise
        inChannels = WIDTHS[inIndex]
    }

    val spatial = size * size
    // Head: the global average of each final channel, weighted by scoreLayer.w, plus the single
    // bias.
    var raw = net.scoreLayer.b[0].toDouble()
    for (channel in 0 until inChannels) {
        var sum = 0.0
        for (point in 0 until spatial) sum += x[channel * spatial + point]
        raw += net.scoreLayer.w[channel] * (sum / spatial)
    }
    // Returns how many sd the raw output lies from mu.
    return (raw - net.mu) / net.sd
}

private fun reflect(index: Int, size: Int): Int {
    // Without this guard a size of 1 would loop forever: index 2 maps to -2, then back to 2.
    if (size == 1) return 0
    var value = index
    while (value < 0 || value >= size) {
        // Mirrors without repeating the edge pixel: for size 5, -1 gives 1 and 6 gives 2; the loop
        // handles indices more than one width outside.
        if (value < 0) value = -value else value = 2 * size - 2 - value
    }
    return value
}
