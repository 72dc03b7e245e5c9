package me.didit.sdk.signals

import kotlin.math.atan2
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

// Pure helpers + the behavioral accumulator.

internal fun Double.roundTo(digits: Int = 2): Double {
  // Rounds half up through Math.round, e.g. 1.2345.roundTo() is 123.45 rounded to 123, then
  // divided by 100, giving 1.23.
  val p = 10.0.pow(digits)
  return Math.round(this * p) / p
}

/**
 * Throws on an empty list because the index becomes -1, so callers check isNotEmpty first. For [1,
 * 3, 5, 7] the result is (3 + 5) / 2 = 4.
 */
internal fun median(values: List<Double>): Double {
  val s = values.sorted()
  val m = s.size / 2
  return if (s.size % 2 == 1) s[m] else (s[m - 1] + s[m]) / 2
}

/**
 * Population deviation, dividing by n rather than n - 1. An empty list gives 0/0 = NaN, so callers
 * guard.
 */
internal fun standardDeviation(values: List<Double>): Double {
  val mean = values.sum() / values.size
  val variance = values.sumOf { (it - mean) * (it - mean) } / values.size
  return sqrt(variance)
}

internal fun entropy(buckets: IntArray): Double {
  val total = buckets.sum()
  if (total == 0) return 0.0
  var e = 0.0
  for (c in buckets) {
    if (c <= 0) continue
    val p = c.toDouble() / total
    // Dividing by ln 2 gives the result in bits. Eight equal buckets give the maximum of 3.0.
    e -= p * (ln(p) / ln(2.0))
  }
  return e
}

/** Map a swipe direction to one of 8 compass buckets (0 = left, increasing clockwise). */
internal fun directionBucket(dx: Double, dy: Double): Int {
  // atan2 returns a value in [-π, π], so adding π shifts it to [0, 2π].
  val angle = atan2(dy, dx) + Math.PI // screen y grows down => atan2(dy,dx) = clockwise
  val raw = floor((angle / (2 * Math.PI)) * 8).toInt()
  // An angle of exactly 2π gives raw = 8, which wraps to 0. So dx = -1, dy = 0 lands in bucket 0
  // (left), and dx = 1, dy = 0 gives π, which is bucket 4.
  return raw % 8
}

/** Screen name as the simple class name (no package), falling back to the full name. */
internal fun screenNameOf(type: Class<*>): String =
  type.simpleName.ifEmpty { type.name }

/** Behavioral accumulator — observes touches into mobile.behavior.* custom values. */
internal class AutocaptureEngine {
  private var touches = 0
  private var taps = 0
  private var swipes = 0
  private var longPress = 0
  private var doubleTap = 0
  private val hold = ArrayList<Double>()
  private val interval = ArrayList<Double>()
  private val accel = ArrayList<Double>()
  private val buckets = IntArray(8)
  /**
   * Holds the x, y and time of the press that is still open. It is null between touches.
   */
  private var down: Triple<Double, Double, Long>? = null
  private var lastTouchMs: Long? = null
  private var lastTapMs: Long? = null

  val isActive: Boolean get() = touches > 0

  fun screenAppeared(@Suppress("UNUSED_PARAMETER") name: String) {}
  /**
   * Every return to the foreground clears all counters and samples.
   */
  fun cameToForeground() { pause() }

  fun pause() {
    touches = 0; taps = 0; swipes = 0; longPress = 0; doubleTap = 0
    hold.clear(); interval.clear(); accel.clear()
    down = null; lastTouchMs = null; lastTapMs = null
  }

  fun touchBegan(x: Double, y: Double, timestampMs: Long) {
    // The interval is measured between consecutive touch starts, in seconds.
    touches++
    lastTouchMs?.let { interval.add((timestampMs - it) / 1000.0) }
    lastTouchMs = timestampMs
    down = Triple(x, y, timestampMs)
  }

  fun touchEnded(x: Double, y: Double, timestampMs: Long) {
    // An end with no recorded start is ignored.
    val d = down ?: return
    val dur = (timestampMs - d.third) / 1000.0
    hold.add(dur)
    val dist = hypot(x - d.first, y - d.second)
    // Adding 1 ms avoids dividing by zero when down and up share a timestamp.
    val speed = dist / (dur + 0.001)
    when {
      // Distance is checked before duration, so a slow drag of 40 or more units counts as a swipe,
      // not a long press.
      dist >= 40 -> {
        swipes++; buckets[directionBucket(x - d.first, y - d.second)]++
        accel.add(speed)
      }
      dur >= 0.5 -> longPress++
      else -> {
        // A tap ending within 350 ms of the previous tap's end counts as a double tap. Three quick
        // taps therefore count as 2.
        taps++
        val last = lastTapMs
        if (last != null && timestampMs - last <= 350) doubleTap++
        lastTapMs = timestampMs
      }
    }
    // Clearing the press makes a repeated end for the same touch a no-op.
    down = null
  }

  /** mobile.behavior.* custom values, or null when no interaction is observed. */
  fun summary(): Map<String, Any>? {
    if (touches == 0) return null
    val i = ArrayList<Double>()
    if (hold.isNotEmpty()) { i.add(hold.average()); i.add(median(hold)); i.add(standardDeviation(hold)) }
    else { i.add(0.0); i.add(0.0); i.add(0.0) }
    if (interval.isNotEmpty()) { i.add(interval.average()); i.add(median(interval)); i.add(standardDeviation(interval)) }
    else { i.add(0.0); i.add(0.0); i.add(0.0) }
    i.add(taps.toDouble()); i.add(swipes.toDouble()); i.add(longPress.toDouble()); i.add(doubleTap.toDouble())
    // Entropy of a single swipe is always 0, so it is reported only from 2 swipes up.
    if (swipes >= 2) i.add(entropy(buckets)) else i.add(0.0)
    if (accel.isNotEmpty()) { i.add(median(accel)); i.add(standardDeviation(accel)) }
    else { i.add(0.0); i.add(0.0) }
    // Touches can begin without ending, leaving all three counts at zero. The floor of 1 keeps the
    // ratios at 0 instead of NaN.
    val total = max(1, taps + swipes + longPress)
    i.add(taps.toDouble() / total); i.add(swipes.toDouble() / total); i.add(longPress.toDouble() / total)
    // The keys read i by position, so the add order above must match these indexes.
    return mapOf(
      "mobile.behavior.hold.mean" to i[0].roundTo(),
      "mobile.behavior.hold.median" to i[1].roundTo(),
      "mobile.behavior.hold.std" to i[2].roundTo(),
      "mobile.behavior.touchIntervalMean" to i[3].roundTo(),
      "mobile.behavior.touchIntervalMedian" to i[4].roundTo(),
      "mobile.behavior.touchIntervalStd" to i[5].roundTo(),
      "mobile.behavior.tapCount" to i[6].toInt(),
      "mobile.behavior.swipeCount" to i[7].toInt(),
      "mobile.behavior.longPressCount" to i[8].toInt(),
      "mobile.behavior.doubleTapCount" to i[9].toInt(),
      "mobile.behavior.swipeDirectionEntropy" to i[10].roundTo(3),
      "mobile.behavior.swipeVelocityMedian" to i[11].roundTo(1),
      "mobile.behavior.swipeVelocityStd" to i[12].roundTo(1),
      "mobile.behavior.tapRatio" to i[13].roundTo(3),
      "mobile.behavior.swipeRatio" to i[14].roundTo(3),
      "mobile.behavior.longPressRatio" to i[15].roundTo(3),
    )
  }
}
