/*
 * Shows caller content as a bottom sheet inside a fullscreen dialog, sliding it up on entry and
 * down again before reporting dismissal. One progress value, 1 for hidden and 0 for shown, drives
 * both the sheet's vertical offset and the scrim's opacity. Back presses, the dialog's own dismiss
 * callback and taps on the scrim all go through one guarded lambda, so onDismissRequest runs at
 * most once. When the system animator scale is zero, the entry snaps and the exit reports at once.
 */
package me.didit.sdk.ui.components

import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import kotlinx.coroutines.launch
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Duration in milliseconds shared by the entry and exit slides.
 */
private const val SHEET_MOTION_MS = 300

/**
 * Bottom-sheet host. Uses a fullscreen [Dialog] so the scrim is drawn by the sheet itself and
 * [navigationBarsPadding]/[imePadding] provide the system-bar and keyboard spacing.
 *
 * Entry/exit animates a slide via [Animatable] because [Dialog] does not animate enter/exit.
 */
@Composable
fun SdkBottomSheet(
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = ThemeManager.background,
    shape: Shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
    fillMaxHeightFraction: Float? = 0.9f,
    scrim: Float = 0.5f,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Starts at 1 so the first frame draws the sheet pushed fully below its slot with a
    // transparent scrim.
    val progress = remember { Animatable(1f) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Read once while the sheet stays composed, so a later change to the setting is not seen; a
    // scale of 0 turns the slide off, and 1 is used when the setting is absent.
    val animationsEnabled = remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) != 0f
    }
    val motion = tween<Float>(SHEET_MOTION_MS, easing = FastOutSlowInEasing)

    // Keyed on Unit so the entry slide runs only once, when the sheet enters composition.
    LaunchedEffect(Unit) {
        if (animationsEnabled) {
            progress.animateTo(0f, motion)
        } else {
            progress.snapTo(0f)
        }
    }

    // With scrim 0.5 and progress 0.4 the alpha is 0.5 × 0.6 = 0.3; reading progress.value here
    // recomposes on every animation frame.
    val scrimAlpha = scrim * (1f - progress.value)
    // Never reset, so after the first request further triggers neither restart the exit nor call
    // onDismissRequest again.
    val isDismissing = remember { mutableStateOf(false) }

    val requestDismiss = remember(scope, progress, motion, onDismissRequest) {
        {
            if (!isDismissing.value) {
                isDismissing.value = true
                scope.launch {
                    // Slide the sheet out before handing the dismissal to the caller.
                    if (animationsEnabled) {
                        progress.animateTo(1f, motion)
                    }
                    // If the scope is cancelled during animateTo, for example because the sheet
                    // leaves composition, this line is not reached.
                    onDismissRequest()
                }
            }
        }
    }

    BackHandler {
        requestDismiss()
    }

    Dialog(
        onDismissRequest = requestDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val view = LocalView.current
        // Null when the parent does not provide a window, in which case the side effect below does
        // nothing.
        val dialogWindow = (view.parent as? DialogWindowProvider)?.window
        // No window dim; the sheet draws its own scrim via [scrimAlpha].
        SideEffect {
            // Runs after every successful recomposition; transparent system bars let the scrim
            // reach under them because decorFitsSystemWindows is false.
            dialogWindow?.let { w ->
                w.setDimAmount(0f)
                w.statusBarColor = Color.Transparent.toArgb()
                w.navigationBarColor = Color.Transparent.toArgb()
            }
        }
        // Used only by the scrim click, which has no ripple since indication is null.
        val interactionSource = remember { MutableInteractionSource() }
        Box(modifier = Modifier.fillMaxSize()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = scrimAlpha)) // scrim fades with the slide
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = requestDismiss,
                    ),
            )
            // The translation uses the sheet's own height, so progress 1 moves it exactly one
            // height down, just off the bottom edge, without changing layout. Insets are applied
            // after the background so the color runs under the navigation bar and keyboard while
            // the content stays clear of them.
            Column(
                modifier = modifier
                    .align(Alignment.BottomCenter)
                    .graphicsLayer { translationY = progress.value * this.size.height }
                    .fillMaxWidth()
                    .then(
                        if (fillMaxHeightFraction != null) {
                            // A fraction of 0.9 makes the sheet 90% of the dialog height; passing
                            // null lets it wrap its content.
                            Modifier.fillMaxHeight(fillMaxHeightFraction)
                        } else {
                            Modifier
                        },
                    )
                    .clip(shape)
                    .background(containerColor)
                    .navigationBarsPadding()
                    .imePadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Children stack from the top, aligned to the start edge, within the inset area.
                content()
            }
        }
    }
}
