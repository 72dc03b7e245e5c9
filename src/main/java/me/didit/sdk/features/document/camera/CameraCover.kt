package me.didit.sdk.features.document.camera

import androidx.compose.runtime.compositionLocalOf
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Exposes whether the exit-confirmation dialog is currently on screen above a
 * camera overlay.
 *
 * Default is `false`, so content that doesn't provide a value composes
 * correctly.
 */
internal val LocalExitConfirmationShown = compositionLocalOf { false }

/**
 * Suspends until [isCovered] has stayed `false` for [delayMs] without being
 * covered again in between.
 */
internal suspend fun delayUncovered(delayMs: Long, isCovered: Flow<Boolean>) {
    // Loops so that any re-cover starts the full delay again from the next uncovered value.
    while (true) {
        isCovered.first { !it }
        // Null means nothing covered within delayMs, so the quiet period held.
        if (withTimeoutOrNull(delayMs) { isCovered.first { it } } == null) {
            return
        }
    }
}
