package me.didit.sdk.ui.components

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlin.comparisons.maxOf

/**
 * Lays out three slots, so measurables must hold at least three; fewer throws on indexing. Slot 0
 * is leading, slot 1 is the centerpiece, and slot 2 is trailing.
 */
internal object FlowBarMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Center legs are symmetric (leading in slot 0, trailing in slot
        // 2) so the balanced clamp leaves the centerpiece centered.
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        val left = measurables[0].measure(loose)
        val right = measurables[2].measure(loose)
        val side = maxOf(left.width, right.width)
        // Center fills whatever's left and never spills the row.
        val gap = 4.dp.roundToPx()
        // Reserving the wider leg on both sides keeps the center truly centered. For example, 360
        // - 48*2 - 8*2 = 248 px when side is 48 and gap is 8.
        val centerMax = (constraints.maxWidth - side * 2 - gap * 2).coerceAtLeast(0)
        val center = measurables[1].measure(loose.copy(maxWidth = centerMax))
        // The bar is content-sized, so the row must wrap its tallest
        // measured slot, never the (unbounded) incoming max height.
        val height = maxOf(left.height, center.height, right.height, constraints.minHeight)
        // placeRelative mirrors the x positions in right-to-left layouts.
        return layout(constraints.maxWidth, height) {
            left.placeRelative(0, (height - left.height) / 2)
            center.placeRelative(
                (constraints.maxWidth - center.width) / 2,
                (height - center.height) / 2,
            )
            right.placeRelative(
                constraints.maxWidth - right.width,
                (height - right.height) / 2,
            )
        }
    }
}
