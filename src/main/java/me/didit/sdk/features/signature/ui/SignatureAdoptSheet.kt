package me.didit.sdk.features.signature.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChanged
import me.didit.sdk.features.signature.SignaturePoint
import kotlin.math.abs

private fun drawingPadAspectLock(
    liveAspect: Float?,
    strokes: MutableList<List<SignaturePoint>>,
    currentLockedAspect: State<Float?>,
    currentOnLockAspect: State<(Float) -> Unit>,
) {
    // When the pad's live aspect drifts from the locked one, reproject the existing
    // strokes into the new aspect and lock it.
    if (liveAspect == null) return
    val lockedAspect = currentLockedAspect.value
    // A difference up to 0.005 counts as the same aspect, so a locked 2.0 against a live 2.004
    // leaves the strokes untouched.
    if (lockedAspect != null && strokes.isNotEmpty() && abs(liveAspect - lockedAspect) > 0.005f) {
        remapStrokesForAspect(strokes, lockedAspect, liveAspect)
        currentOnLockAspect.value(liveAspect)
    }
}

private suspend fun PointerInputScope.drawPad(
    width: Float,
    padHeight: Float,
    strokes: MutableList<List<SignaturePoint>>,
    currentLockedAspect: State<Float?>,
    currentOnLockAspect: State<(Float) -> Unit>,
) {
    fun point(x: Float, y: Float): SignaturePoint {
        // Normalise a touch position to the pad, clamped to its bounds.
        return SignaturePoint(
            x = (x / width).coerceIn(0f, 1f),
            y = (y / padHeight).coerceIn(0f, 1f),
        )
    }

    // No drawing input until the pad has a real size.
    if (width <= 0f || padHeight <= 0f) return
    val padAspect = width / padHeight
    awaitEachGesture {
        val down = awaitFirstDown()
        down.consume()
        val lockedAspect = currentLockedAspect.value
        // Reprojects only when strokes exist and the aspect truly changed; with no lock or no
        // strokes, the pad's aspect becomes the lock.
        if (lockedAspect != null && strokes.isNotEmpty() && abs(padAspect - lockedAspect) > 0.005f) {
            remapStrokesForAspect(strokes, lockedAspect, padAspect)
            currentOnLockAspect.value(padAspect)
        } else if (lockedAspect == null || strokes.isEmpty()) {
            currentOnLockAspect.value(padAspect)
        }
        strokes += listOf(point(down.position.x, down.position.y))
        val strokeIndex = strokes.lastIndex
        var tracking = true
        while (tracking) {
            // Only the pointer that started the stroke is followed; once it is missing from an
            // event, the stroke ends.
            val drag = awaitPointerEvent().changes.firstOrNull { it.id == down.id }
            when {
                drag == null -> tracking = false
                else -> {
                    if (drag.positionChanged()) {
                        val nextPoint = point(drag.position.x, drag.position.y)
                        // Strokes are read-only lists, so the point is added by storing an
                        // extended copy.
                        strokes[strokeIndex] = strokes[strokeIndex] + nextPoint
                        drag.consume()
                    }
                    if (!drag.pressed) tracking = false
                }
            }
        }
    }
}
