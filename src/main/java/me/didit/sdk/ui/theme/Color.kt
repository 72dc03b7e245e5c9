package me.didit.sdk.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/** Parse a hex string (`#RGB[A]` or `#RRGGBB[AA]`) into a [Color]; null when it is not hex. */
fun String.toColorOrNull(): Color? {
    if (!FlowContrast.isHex(this)) return null
    // Short forms double each digit: "#F0A8" becomes "FF00AA88".
    val hex = trim().removePrefix("#").let { if (it.length <= 4) it.map { c -> "$c$c" }.joinToString("") else it }
    fun channel(index: Int): Int = hex.substring(index, index + 2).toInt(16)
    return Color(
        red = channel(0),
        green = channel(2),
        blue = channel(4),
        alpha = if (hex.length == 8) channel(6) else 0xFF,
    )
}

/** `#RRGGBBAA`: the CSS hex form with alpha last. */
internal fun Color.cssHex(): String {
    val argb = toArgb()
    // toArgb gives AARRGGBB, so alpha moves last: 0x80FF0000 becomes "#FF000080".
    return "#%06X%02X".format(argb and 0xFFFFFF, argb ushr 24)
}

/** Parse a hex string (`#RGB[A]` or `#RRGGBB[AA]`) into a [Color]; returns [fallback] on invalid input. */
fun String.toColor(fallback: Color = Color.Transparent): Color = toColorOrNull() ?: fallback
