package me.didit.sdk.features.signature.ui

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.PathParser

/**
 * 24x24 stroked glyphs used by the signature UI, drawn from SVG path data.
 * Circles and rounded rectangles are emitted as the equivalent arc/line path.
 */
internal enum class SignatureGlyph(val path: String) {
    SIGNATURE("M3 17c3-1 4-6 6-6s1 5 3 5 2-3 4-3 1 2 3 2M3 21h18"),
    PENCIL("M17 3a2.85 2.83 0 1 1 4 4L7.5 20.5 2 22l1.5-5.5Z"),
    /**
     * Each literal after a circle or rect fragment begins with its own M, so it never depends on
     * where the fragment ended.
     */
    USER(circle(12f, 8f, 4f) + "M4 21a8 8 0 0 1 16 0"),
    CALENDAR(rect(3f, 4f, 18f, 18f, 2f) + "M16 2v4M8 2v4M3 10h18"),
    TEXT("M4 7V5h16v2M9 19h6M12 5v14"),
    CHECK("M5 12l5 5L20 7"),
    MAIL(rect(2f, 4f, 20f, 16f, 2f) + "M22 7l-10 6L2 7"),
    LOCK(rect(4f, 11f, 16f, 10f, 2f) + "M8 11V7a4 4 0 0 1 8 0v4"),
    ID_CARD(rect(2f, 5f, 20f, 14f, 2f) + circle(8f, 12f, 2f) + "M14 10h4M14 14h4"),

    ZOOM(circle(11f, 11f, 7f) + "M21 21l-4.3-4.3M8 11h6M11 8v6"),
    CHEVRON_UP("M18 15l-6-6-6 6"),
    CHEVRON_DOWN("M6 9l6 6 6-6"),
    ALERT("M12 9v4M12 17h.01M10.3 3.9L1.8 18a2 2 0 0 0 1.7 3h17a2 2 0 0 0 1.7-3L13.7 3.9a2 2 0 0 0-3.4 0Z"),
    CHECK_CIRCLE(circle(12f, 12f, 10f) + "M9 12l2 2 4-4"),
    CLOSE("M6 6l12 12M6 18L18 6");

    /**
     * Parsed on first access and cached per constant, so a malformed path string only fails at
     * that point.
     */
    val parsed: Path by lazy { PathParser().parsePathString(path).toPath() }
}
