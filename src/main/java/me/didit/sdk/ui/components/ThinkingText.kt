package me.didit.sdk.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay
import me.didit.sdk.R

private const val WORD_MS = 180L
private const val HOLD_MS = 1800L
private const val OUT_MS = 400L

/**
 * The upload status messages: [messages] for a normal wait; with [extended] (a wait that runs
 * long) followed by the generic still-working lines.
 */
@Composable
fun uploadThinkingMessages(messages: List<String>, extended: Boolean): List<String> =
    if (extended) {
        messages + listOf(
            stringResource(R.string.didit_upload_thinking_still_working),
            stringResource(R.string.didit_upload_thinking_almost_done),
        )
    } else {
        messages
    }

/** The words of [message] with the index each one starts at. */
internal fun thinkingWords(message: String): List<ThinkingWord> {
    val words = mutableListOf<ThinkingWord>()
    var start = -1
    message.forEachIndexed { i, c ->
        if (!c.isWhitespace() && start < 0) start = i
        if (start >= 0 && (c.isWhitespace() || i == message.lastIndex)) {
            val end = if (c.isWhitespace()) i else i + 1
            words += ThinkingWord(message.substring(start, end).toList(), start)
            start = -1
        }
    }
    return words
}

/**
 * Cycles through [messages] in a loop: each one is written in word by word ([ThinkingPhase.IN]),
 * held whole ([ThinkingPhase.HOLD]) and faded out ([ThinkingPhase.OUT]) before the next.
 */
@Composable
fun ThinkingText(messages: List<String>) {
    if (messages.isEmpty()) return
    var index by remember(messages) { mutableIntStateOf(0) }
    var phase by remember(messages) { mutableStateOf(ThinkingPhase.IN) }
    var shown by remember(messages) { mutableIntStateOf(0) }
    val message = messages[index]
    // Restarts from the first message whenever the list changes.
    LaunchedEffect(messages) {
        while (true) {
            phase = ThinkingPhase.IN
            thinkingWords(messages[index]).forEach { word ->
                shown = word.startIndex + word.chars.size
                delay(WORD_MS)
            }
            phase = ThinkingPhase.HOLD
            delay(HOLD_MS)
            phase = ThinkingPhase.OUT
            delay(OUT_MS)
            shown = 0
            index = (index + 1) % messages.size
        }
    }
    // Each revealed word, and the fade-out to nothing, crossfades from the previous line.
    Crossfade(
        targetState = if (phase == ThinkingPhase.OUT) "" else message.take(shown),
        label = "thinking",
        content = ThinkingTextLines.line,
    )
}
