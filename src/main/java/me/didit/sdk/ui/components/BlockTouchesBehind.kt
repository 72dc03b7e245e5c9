package me.didit.sdk.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Swallows every tap so it never reaches the content composed behind this layer.
 * Taps are consumed and otherwise ignored.
 */
fun Modifier.blockTouchesBehind(): Modifier =
    pointerInput(Unit) { detectTapGestures(onTap = { }) }
