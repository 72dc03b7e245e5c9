/*
 * Shows a progress screen while a backend result is pending, but only after an optional delay. The
 * messages come from one string resource split on '|'. A shuffled index order and a position, both
 * remembered across recompositions, pick the visible message. Two effects launched on entry drive
 * this state: one sets ready after appearAfterMs, the other advances position and reshuffles at
 * the end of each pass. Until ready is true, the composable returns before emitting any UI.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.random.Random
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Overlay displayed while waiting for a backend result.
 * Messages from `R.string.didit_face_processing_messages` are shuffled and auto-rotate.
 *
 * Visibility is gated by `appearAfterMs` (default 2s): the overlay renders nothing
 * until that delay has passed.
 */
@Composable
internal fun BackendProcessingOverlay(
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
    /** Delay before the overlay content appears. */
    appearAfterMs: Long = 2000L,
) {
    val rawMessages = stringResource(R.string.didit_face_processing_messages)
    // Each '|'-separated segment becomes one message, and its index is what the shuffled order
    // holds.
    val messages = rawMessages.split("|")
    val title = stringResource(R.string.didit_face_processing_title)

    // Starts true when appearAfterMs is zero or negative, so the overlay shows on the first frame.
    var ready by remember { mutableStateOf(appearAfterMs <= 0L) }
    var order by remember { mutableStateOf(messages.indices.shuffled()) }
    var position by remember { mutableStateOf(0) }

    // Keyed on Unit, so it runs once while the overlay stays composed, and a later appearAfterMs
    // does not restart the wait.
    LaunchedEffect(Unit) {
        delay(appearAfterMs)
        ready = true
    }

    LaunchedEffect(Unit) {
        while (true) {
            // Each step waits 2 or 4 seconds at random. The loop already runs before ready, so the
            // first visible message need not be the first in the order.
            delay(if (Random.nextBoolean()) 2_000L else 4_000L)
            val next = position + 1
            // With 3 messages and order [2, 0, 1], position 2 gives next 3, which reaches the
            // size, so a new order is drawn and position resets to 0.
            if (next >= order.size) {
                order = messages.indices.shuffled()
                position = 0
            } else {
                position = next
            }
        }
    }

    if (!ready) return

    // If an index falls outside the current lists, getOrNull falls back to index 0 and then to an
    // empty message.
    val activeIndex = order.getOrNull(position) ?: 0
    val message = messages.getOrNull(activeIndex) ?: ""

    ScreenContainer(modifier = Modifier.blockTouchesBehind()) {
        FeatureStepsHeader(
            currentStep,
            totalSteps,
            null,
            onClose,
        )
        // Together with the spacer below, this splits the leftover height equally, centering the
        // spinner and text between header and footer.
        Spacer(modifier = Modifier.weight(1f))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DiditDimensions.spacingXL),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = ThemeManager.button1,
                strokeWidth = 4.dp,
            )
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            ) {
                Text(
                    text = title,
                    style = DiditTypography.headline,
                    color = ThemeManager.primary,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = message,
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                    textAlign = TextAlign.Center,
                )
            }
        }
        Spacer(modifier = Modifier.weight(1f))
        PoweredByView(modifier = Modifier.padding(DiditDimensions.spacingLG))
    }
}
