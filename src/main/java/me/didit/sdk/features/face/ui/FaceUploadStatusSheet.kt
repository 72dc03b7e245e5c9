/*
 * Draws the full-screen overlay shown over face capture while an upload is in flight, after it
 * succeeds, or when it fails. FaceUploadStatusSheet derives visibility from the upload state,
 * fades the overlay in, reports once the fade has settled, and passes a Success response to
 * onContinue. The state-specific body comes from FaceUploadStatusSheetContent, which receives the
 * state and the callbacks. LoadingContent, AdvancedContent and ErrorContent are the building
 * blocks for the loading, processing and error screens. AdvancedContent reuses LoadingContent and
 * calls onAdvanced after a 500ms pause.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import me.didit.sdk.R
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.ThinkingText
import me.didit.sdk.ui.components.blockTouchesBehind
import me.didit.sdk.ui.components.uploadThinkingMessages
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Length of the enter fade in milliseconds; the exit fade below keeps the default duration.
 */
internal const val STATUS_SHEET_FADE_MS = 300

internal val statusContentMaxWidth = 420.dp

// Circular badge with a centered icon; colors are (icon tint, background).
@Composable
private fun Mark(
    colors: Pair<Color, Color>,
    iconRes: Int,
    size: Dp,
    iconSize: Dp,
) {
    val (tint, background) = colors
    Box(
        modifier = Modifier
            .size(size)
            .background(background, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The null contentDescription makes the badge decorative, so accessibility services skip
        // it.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = tint,
        )
    }
}

/**
 * Face upload status overlay. Fades in whenever [state] is not
 * [FaceUploadState.Idle]; touches are blocked so taps don't fall
 * through to the capture UI underneath.
 *
 * @param state Current upload state.
 * @param onRetry Try Again from the error content.
 * @param onContinue Called with the response once the upload succeeds.
 * @param onAdvanced Called with the next step.
 * @param onDismiss User backed out of the error sheet.
 * @param isCameraProblem `true` shows the camera-problem variant of the error.
 * @param currentStep Current step number, if any.
 * @param totalSteps Total number of steps.
 * @param onShown Called once the sheet is fully shown.
 */
@Composable
public fun FaceUploadStatusSheet(
    state: FaceUploadState,
    onRetry: () -> Unit,
    onContinue: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit = {},
    onDismiss: () -> Unit,
    isCameraProblem: Boolean = false,
    currentStep: Int? = null,
    totalSteps: Int = 0,
    onShown: () -> Unit = {},
) {
    // Any state other than Idle counts as shown, including Success and error states.
    val isShown = state != FaceUploadState.Idle
    // Starting at false means the first composition with a non-Idle state fades in rather than
    // appearing at once. Remembering it keeps animation progress across recompositions.
    val visibleState = remember { MutableTransitionState(false) }
    // This is reassigned on every recomposition, so a switch back to Idle starts the fade-out
    // without any other call.
    visibleState.targetState = isShown
    // The effect below reads the latest onShown without restarting when the caller passes a new
    // lambda.
    val currentOnShown by rememberUpdatedState(onShown)
    // True only after the transition has stopped on visible. For example, on Idle to Uploading it
    // stays false for the whole 300ms fade, because isIdle is false until the animation ends.
    val currentlyShown = visibleState.isIdle && visibleState.currentState

    // Fire onShown once the enter animation has settled on visible.
    LaunchedEffect(currentlyShown) {
        // The effect restarts each time currentlyShown flips. The false branch does nothing, so
        // onShown fires once per completed show.
        if (currentlyShown) currentOnShown()
    }

    AnimatedVisibility(
        visibleState = visibleState,
        enter = fadeIn(animationSpec = tween(STATUS_SHEET_FADE_MS)),
        exit = fadeOut(),
    ) {
        // Hand the response to onContinue once the upload succeeds.
        if (state is FaceUploadState.Success) {
            // Keyed on the response, so recompositions with the same response do not call
            // onContinue again, but a new Success response does. The effect only runs while the
            // animated content is composed.
            LaunchedEffect(state.response) {
                onContinue(state.response)
            }
        }

        ScreenContainer(
            modifier = Modifier.blockTouchesBehind(),
        ) {
            // The call returns a function that is invoked with the ScreenContainer receiver, so
            // the chosen content is laid out in that container's scope.
            FaceUploadStatusSheetContent(
                currentStep = currentStep,
                totalSteps = totalSteps,
                state = state,
                onAdvanced = onAdvanced,
                isCameraProblem = isCameraProblem,
                onRetry = onRetry,
                onDismiss = onDismiss
            )(this)
        }
    }
}

// ── Loading content ──────────────────────────────────────────────────────

@Composable
internal fun LoadingContent(
    stepProgress: String,
    extended: Boolean
) {
    // The face-specific message array and the extended flag both go to uploadThinkingMessages, and
    // its result feeds ThinkingText below.
    val thinkingMessages = uploadThinkingMessages(
        stringArrayResource(R.array.didit_upload_thinking_face).toList(),
        extended,
    )

    Column(
        modifier = Modifier.padding(
            vertical = DiditDimensions.spacingXL,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
    ) {
        // The track uses the same color as the arc at 20% alpha, so it shows as a faint full ring
        // behind the moving arc.
        CircularProgressIndicator(
            modifier = Modifier.size(48.dp),
            color = ThemeManager.onBackground,
            strokeWidth = 4.dp,
            trackColor = ThemeManager.onBackground.copy(alpha = 0.2f),
        )
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        ) {
            // The caller supplies the headline text, for example the processing string passed in
            // by AdvancedContent.
            Text(
                text = stepProgress,
                style = DiditTypography.headline,
                color = ThemeManager.onBackground,
                textAlign = TextAlign.Center,
            )
            ThinkingText(messages = thinkingMessages)
        }
    }
}

// ── Advanced content ─────────────────────────────────────────────────────

@Composable
internal fun AdvancedContent(
    nextStep: SessionCurrentStep,
    onAdvanced: (SessionCurrentStep) -> Unit,
) {
    // Brief 500ms "processing" display before notifying the caller.
    LaunchedEffect(nextStep) {
        // If nextStep changes or this content leaves composition before 500ms, the coroutine is
        // cancelled and onAdvanced is not called for that step.
        delay(500L)
        onAdvanced(nextStep)
    }

    // Extended is false, so the short message set is requested while the pause runs.
    LoadingContent(
        stepProgress = stringResource(R.string.didit_face_upload_processing),
        extended = false,
    )
}

// ── Tries left chip ─────────────────────────────────────────────────────

@Composable
private fun TriesLeftChip(triesLeft: Int) {
    // A corner size of 50 percent rounds both ends fully, which gives the chip a pill shape at any
    // width.
    val shape = RoundedCornerShape(50)
    Row(
        modifier = Modifier
            .border(1.dp, ThemeManager.line, shape)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
    ) {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ThemeManager.primary
        )
        // triesLeft is both the quantity that picks the plural form and the number formatted into
        // the text. For example, 1 selects the singular form and prints 1.
        Text(
            text = pluralStringResource(R.plurals.didit_tries_left, triesLeft, triesLeft),
            style = DiditTypography.caption,
            color = ThemeManager.primary
        )
    }
}

// ── Error content ────────────────────────────────────────────────────────

@Composable
internal fun ErrorContent(
    title: String?,
    message: String,
    showTriesLeft: Boolean,
    triesLeft: Int?,
    isCameraProblem: Boolean
) {
    Column(
        modifier = Modifier.padding(vertical = DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG)
    ) {
        // Camera problems get the larger themed badge from Mark; every other failure gets the
        // error-tinted refresh icon.
        if (isCameraProblem) {
            // 56dp brand mark for camera-problem errors.
            Mark(
                colors = ThemeManager.cameraProblemColors,
                iconRes = R.drawable.didit_ic_scan_face,
                size = 56.dp,
                iconSize = 26.dp,
            )
        } else {
            // 48dp error icon for generic upload failures
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(DiditColors.error.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Default.Refresh,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = DiditColors.error
                )
            }
        }

        // A null title omits the text entirely instead of leaving an empty line.
        title?.let {
            // Title style for camera-problem mode, headline otherwise.
            Text(
                text = it,
                style = if (isCameraProblem) DiditTypography.title else DiditTypography.headline,
                color = ThemeManager.onBackground,
                textAlign = TextAlign.Center
            )
        }

        // An empty message falls back to the generic face upload error string; any non-empty
        // message is shown as given.
        Text(
            text = message.ifEmpty { stringResource(R.string.didit_face_upload_error) },
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center
        )

        // Both conditions must hold, so showTriesLeft set to true with a null triesLeft still
        // hides the chip.
        if (showTriesLeft && triesLeft != null) {
            TriesLeftChip(triesLeft)
        }
    }
}
