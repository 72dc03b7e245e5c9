package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.FlowColors

/**
 * Width the chip spends on everything but its text: 10dp start and 8dp end padding, the 6dp gap
 * and the 12dp copy icon.
 */
internal val ReferenceChipChrome: Dp = 36.dp

/**
 * The session reference as a tappable chip that copies it; a reference too long for the width is
 * shortened in the middle.
 */
@Composable
fun ReferenceChip(reference: String) {
    val clipboard = LocalClipboardManager.current
    val copyLabel = stringResource(R.string.didit_flow_reference_copy)
    BoxWithConstraints {
        ReferenceChipContent(reference, FlowColors.current, copyLabel, clipboard)
    }
}

/**
 * [text] when [fits] accepts it whole; otherwise the longest "head…tail" form that fits, keeping
 * as many characters as possible split evenly around the ellipsis (the head takes the odd one).
 */
internal fun middleEllipsize(text: String, fits: (String) -> Boolean): String {
    if (fits(text)) return text
    // More kept characters never make the candidate narrower, so a binary search finds the most.
    var low = 0
    var high = text.length - 1
    while (low < high) {
        val mid = (low + high + 1) / 2
        if (fits(ellipsized(text, mid))) low = mid else high = mid - 1
    }
    return ellipsized(text, low)
}

private fun ellipsized(text: String, keep: Int): String =
    text.take((keep + 1) / 2) + "\u2026" + text.takeLast(keep / 2)
