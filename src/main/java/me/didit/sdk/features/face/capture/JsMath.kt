package me.didit.sdk.features.face.capture

import kotlin.math.abs
import kotlin.math.floor

private const val MAX_SAFE_INTEGER = 9_007_199_254_740_992.0
private const val NANOS_PER_MS = 1_000_000.0

fun jsRound(value: Double): Double {
    val floor = floor(value)
    // Halves always round toward positive infinity, so 2.5 becomes 3 and -2.5 becomes -2.
    val rounded = if (value - floor >= 0.5) floor + 1.0 else floor
    // Inputs in [-0.5, 0) keep a negative zero, so -0.3 becomes -0.0.
    return if (rounded == 0.0) Math.copySign(0.0, value) else rounded
}

fun jsRound(value: Double, digits: Int): Double {
    val scale = (1..digits).fold(1.0) { acc, _ -> acc * 10.0 }
    return jsRound(value * scale) / scale
}

/** [jsRound] as called on a value, e.g. `x.jsRound()` or `x.jsRound(3)`. */
@JvmName("jsRoundOf")
fun Double.jsRound(): Double = jsRound(this)

@JvmName("jsRoundOf")
fun Double.jsRound(digits: Int): Double = jsRound(this, digits)

/**
 * For example, 1_500_000 ns is 1.5 ms, which rounds to 2.
 */
fun jsElapsedMs(startedNanos: Long, nowNanos: Long): Long =
    jsRound((nowNanos - startedNanos) / NANOS_PER_MS).toLong()

/** English: Whole numbers below the safe integer limit become Long; NaN and infinities become null. */
/** Português: Números inteiros abaixo do limite seguro viram Long; NaN e infinitos viram null. */
fun jsonNumber(value: Double): Number? = when {
    value.isNaN() || value.isInfinite() -> null
    // Only magnitudes below 2^53 are converted to Long, because above that a Double cannot hold
    // every whole number exactly.
    value % 1.0 == 0.0 && abs(value) < MAX_SAFE_INTEGER -> value.toLong()
    else -> value
}

@JvmName("jsonNumberOf")
fun Double.jsonNumber(): Number? = jsonNumber(this)
