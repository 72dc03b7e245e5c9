/*
 * Holds fixed dp constants for bars, buttons, marks, tiles, radii and widths; each is an immutable
 * top-level value with no shared state or call order.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing and size tokens shared by every Flow screen. */
object FlowDimens {
    val barHeight: Dp = 56.dp
    val touch: Dp = 44.dp
    val sidePadding: Dp = 20.dp
    val bodyGap: Dp = 24.dp
    val buttonHeight: Dp = 52.dp
    val mark: Dp = 72.dp
    val markIcon: Dp = 32.dp
    val tile: Dp = 40.dp
    val tileRadius: Dp = 12.dp
    /**
     * Note and menu radii are separate constants with the same 14.dp, so changing one leaves the
     * other as it is.
     */
    val noteRadius: Dp = 14.dp
    val menuRadius: Dp = 14.dp
    val sheetRadius: Dp = 24.dp
    val progressMaxWidth: Dp = 220.dp
}
