package me.didit.sdk.features.location

import java.text.NumberFormat
import java.util.Locale

/**
 * Locale distance formatting. Takes a distance in **meters** and renders it
 * as feet/miles when [imperial] is set, otherwise as meters/kilometers, with
 * at most one fraction digit. Values below 1000 of the small unit are
 * rounded to whole numbers.
 */
internal fun formatDistance(meters: Double, imperial: Boolean, locale: Locale): String {
  // Fraction digits only appear for mi and km, because ft and m are rounded first.
  val nf = NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 1 }
  return if (imperial) {
    val feet = meters * 3.28084
    // Switches to miles at 1000 ft, so 304.8 m renders as "0.2 mi".
    if (feet < 1000) "${nf.format(Math.round(feet))} ft"
    else "${nf.format(meters / 1609.344)} mi"
  } else {
    if (meters < 1000) "${nf.format(Math.round(meters))} m"
    else "${nf.format(meters / 1000)} km"
  }
}
