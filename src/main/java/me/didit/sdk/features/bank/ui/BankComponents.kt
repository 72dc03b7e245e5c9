package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditColors
import kotlin.math.min

private const val NOTE_ICON = "note-icon"

private val SIDE_PADDING = 20.dp
private val CONSENT_SIDE_PADDING = 17.dp
private val HEADER_HEIGHT = 36.dp
private val TITLE_TOP = 16.dp

internal val BUTTON_HEIGHT = 47.dp

private val SEARCH_PLACEHOLDER = Color(0xFF9DA1A1)

// On phones (width < 600 dp) screens fill the window; on tablets the flow is a 390×844 phone
// centered in a responsive canvas, scaling the whole screen up as the tablet grows (capped at 3x)
// and letterboxing rather than cropping on narrower windows.
@Composable
fun BankScreenContainer(content: @Composable ColumnScope.() -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (maxWidth < 600.dp) {
            ScreenContainer(content = content)
        } else {
            // Example: a 1024×1366 dp window gives min(2.63, 1.62) = 1.62, a frame of about
            // 632×1366 dp. On short windows the height term drops below 1, and the floor keeps the
            // frame phone-sized.
            val scale = min(maxWidth / 390.dp, maxHeight / 844.dp).coerceIn(1f, 3f)
            // This only changes the height when scale was raised to 1. The frame is then cut to
            // the window height, while its 390 dp width still fits within the 600 dp minimum.
            val phoneHeight = minOf(maxHeight, 844.dp * scale)
            // Read outside the provider below, so the scaled density builds on the window's own
            // density and is not compounded.
            val baseDensity = LocalDensity.current
            Box(Modifier.fillMaxSize().background(DiditColors.background), contentAlignment = Alignment.Center) {
                Box(
                    Modifier
                        .size(width = 390.dp * scale, height = phoneHeight)
                        .clip(RoundedCornerShape(28.dp * scale)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Scale every dp and sp so the flow renders proportionally larger and the text
                    // uniformly bigger.
                    CompositionLocalProvider(
                        LocalDensity provides Density(baseDensity.density * scale, baseDensity.fontScale),
                    ) {
                        ScreenContainer(content = content)
                    }
                }
            }
        }
    }
}
