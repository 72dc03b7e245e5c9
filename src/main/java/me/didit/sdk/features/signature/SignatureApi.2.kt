package me.didit.sdk.features.signature

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

private val SERVER_TIME = Regex("""(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:?\d{2})""")

/**
 * Parses the server timestamp form `2026-05-26T14:05:22.847269Z` into epoch
 * millis. The fraction (kept to milliseconds) and the zone offset are handled
 * manually.
 */
fun parseServerTime(value: String?): Long? {
    if (value == null) return null
    val match = SERVER_TIME.matchEntire(value) ?: return null
    val (base, fraction, zone) = match.destructured
    val epoch = runCatching {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(base)
            ?.time
    }.getOrNull() ?: return null

    // Fraction is cut to milliseconds: ".5" gives 500, ".847269" gives 847, and no fraction gives
    // 0.
    val millis = fraction.padEnd(3, '0').take(3).toLong()
    val offsetMinutes = if (zone == "Z") {
        0
    } else {
        val sign = if (zone.startsWith("-")) -1 else 1
        val clock = zone.drop(1).replace(":", "")
        // The colon is optional, so "+05:30" and "+0530" both give 330 minutes.
        sign * (clock.take(2).toInt() * 60 + clock.drop(2).toInt())
    }
    // To UTC: local clock time is ahead of UTC by the offset.
    return epoch + millis - offsetMinutes * 60_000L
}
