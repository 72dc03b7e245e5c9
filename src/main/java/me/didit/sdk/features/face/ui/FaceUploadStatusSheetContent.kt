/*
 * Renders the face upload status sheet into a column that the caller supplies. The header, a
 * weighted middle area and a bottom area are stacked in that order. The constructor values are
 * read on every recomposition, and two separate `when` checks on the same `state` decide what
 * happens. The first picks the centered status content. The second picks which callback, if any,
 * the bottom button runs. Because `weight` only exists on `ColumnScope`, `invoke` must be called
 * from inside a `Column` and given that column's scope.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Content of the face upload status sheet: optional header (multi-step session only),
 * vertically centered status content, then the bottom action button plus an inline
 * "Powered by" logo (multi-step session only).
 */
internal class FaceUploadStatusSheetContent(
    private val currentStep: Int?,
    private val totalSteps: Int,
    private val state: FaceUploadState,
    private val onAdvanced: (SessionCurrentStep) -> Unit,
    private val isCameraProblem: Boolean,
    private val onRetry: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    /**
     * Takes the scope as a parameter rather than being an extension on it, so the weight modifier
     * is reached through `with(screenContainer)`.
     */
    @Composable
    operator fun invoke(screenContainer: ColumnScope) {
        // A null step means a single-step flow, so no header is drawn and the layout starts at the
        // status area.
        if (currentStep != null) {
            FeatureStepsHeader(step = currentStep, totalSteps = totalSteps)
        }

        // Weight 1f gives this box all the height left over by the header and the bottom column,
        // which keeps the button area pinned to the bottom. The status content is centered in the
        // remaining space.
        Box(
            modifier = with(screenContainer) { Modifier.weight(1f) }.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // `widthIn` comes after `fillMaxWidth`, so the column fills the width only up to the
            // cap, and the parent box centers it. The vertical scroll lets long error text scroll
            // inside the weighted box instead of pushing the bottom column off the sheet.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = statusContentMaxWidth)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = DiditDimensions.spacingXXL, vertical = DiditDimensions.spacingLG),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // `Idle` draws nothing here, and it also falls to the `else` branch of the button
                // check, so the sheet shows only the header and logo.
                when (state) {
                    is FaceUploadState.Idle -> Unit

                    is FaceUploadState.Uploading -> {
                        LoadingContent(
                            stepProgress = stringResource(R.string.didit_face_upload_uploading),
                            extended = true,
                        )
                    }

                    is FaceUploadState.CheckingArrival -> {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
                        ) {
                            // The spinner appears only while checking is in progress. Once
                            // checking stops, the same title and description stay and the button
                            // appears below.
                            if (state.isChecking) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(56.dp),
                                    color = ThemeManager.onBackground,
                                    strokeWidth = 3.dp,
                                    trackColor = ThemeManager.onBackground.copy(alpha = 0.06f),
                                )
                            }

                            Text(
                                text = stringResource(R.string.didit_face_checking_arrival_title),
                                style = DiditTypography.title,
                                color = ThemeManager.onBackground,
                                textAlign = TextAlign.Center,
                            )

                            Text(
                                text = stringResource(R.string.didit_face_checking_arrival_description),
                                style = DiditTypography.body,
                                color = ThemeManager.secondary,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }

                    // [ConsentRequired] and [Success] render the same processing state.
                    is FaceUploadState.Processing, is FaceUploadState.ConsentRequired, is FaceUploadState.Success -> {
                        LoadingContent(
                            stepProgress = stringResource(R.string.didit_face_upload_processing),
                            extended = false,
                        )
                    }

                    // A non-retryable failure with a next step renders the advanced content;
                    // otherwise the error card is shown. [isCameraProblem] switches the error
                    // card to its camera-blocked look.
                    is FaceUploadState.Error -> {
                        // Both conditions must hold. For example, nextStep = X with canRetry =
                        // false shows the advanced content. nextStep = null with canRetry = true
                        // shows the error card with tries left.
                        if (state.nextStep != null && !state.canRetry) {
                            AdvancedContent(nextStep = state.nextStep, onAdvanced = onAdvanced)
                        } else {
                            // Tries left are shown only when a retry is allowed. With canRetry =
                            // false and no next step, the card has no count and the button
                            // dismisses.
                            ErrorContent(
                                title = state.title,
                                message = state.message,
                                showTriesLeft = state.canRetry,
                                triesLeft = state.attemptsRemaining,
                                isCameraProblem = isCameraProblem,
                            )
                        }
                    }
                }
            }
        }

        // Bottom button: retry or dismiss, depending on the state; hidden otherwise.
        val onButtonClick: (() -> Unit)? = when {
            // Order matters: any error with a next step gets no button, whatever `canRetry` is,
            // before the retry and dismiss checks are reached.
            state is FaceUploadState.Error && state.nextStep != null -> null
            state is FaceUploadState.Error && state.canRetry -> onRetry
            // Reached only when there is no next step and retry is not allowed, so the button
            // closes the sheet instead of retrying.
            state is FaceUploadState.Error -> onDismiss
            // Hide the button while checking is still in flight; surface it once checking gave up.
            state is FaceUploadState.CheckingArrival && state.isChecking -> null
            // Reached only when `isChecking` is false, because the previous branch catches the
            // in-progress case.
            state is FaceUploadState.CheckingArrival -> onRetry
            else -> null
        }

        // Drawn after the weighted box, so it sits at the bottom. It still takes its padding when
        // both the button and the logo are absent.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DiditDimensions.spacingXXL, vertical = DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.Start,
        ) {
            // A null handler means no button is composed, rather than a disabled one.
            onButtonClick?.let { handler ->
                PrimaryButton(
                    text = stringResource(R.string.didit_face_upload_retry),
                    onClick = handler,
                )
            }
            // The logo shows only in multi-step sessions.
            if (currentStep != null) {
                me.didit.sdk.ui.components.PoweredByView(
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
