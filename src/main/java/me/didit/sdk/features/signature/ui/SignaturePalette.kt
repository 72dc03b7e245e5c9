package me.didit.sdk.features.signature.ui

import androidx.compose.ui.graphics.Color

/**
 * Signature UI colours for the light or dark scheme.
 */
internal class SignaturePalette(dark: Boolean) {
    val well: Color = Color(if (dark) 0xFF15151A else 0xFFEEEFF2)
    /**
     * The light value equals danger; dark mode uses a lighter red.
     */
    val error: Color = if (dark) Color(0xFFFF8A80) else Color(0xFFD92D20)
    /**
     * The dark tint has alpha 0x24 and blends over what lies beneath; the light one is opaque.
     */
    val errorTint: Color = if (dark) Color(0x24FF6358) else Color(0xFFFEF3F2)

    /** Same value in both modes. */
    val ok: Color = Color(0xFF12A150)

    /** Same value in both modes. */
    val danger: Color = Color(0xFFD92D20)
    val line: Color = Color(if (dark) 0xFF26262C else 0xFFE1E1E2)
}
