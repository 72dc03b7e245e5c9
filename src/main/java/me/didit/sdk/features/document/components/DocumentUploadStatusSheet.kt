/*
 * Shows a full-screen overlay over the document flow that picks one screen for each
 * UploadStatusState, fading in when the state leaves Idle and fading out when it returns to Idle.
 * Screen changes go through AnimatedContent keyed by uploadScreenKey, so states that map to the
 * same key replace each other without a transition. Success, Advanced and passport NeedBack call
 * their callbacks from LaunchedEffect while the reading screen stays up. DataReview and the
 * problem states wait for user input through onConfirmDataReview and onRetry.
 */
package me.didit.sdk.features.document.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalDensity
import me.didit.sdk.features.document.review.DataReviewScreen
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.blockTouchesBehind
import me.didit.sdk.ui.components.rememberAnimationsDisabled
import me.didit.sdk.ui.components.stepSwap
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun DocumentUploadStatusSheet(
    state: UploadStatusState,
    onRetry: () -> Unit,
    onScanBack: () -> Unit,
    onComplete: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit = {},
    onConfirmDataReview: (Map<String, Any?>) -> Unit = {},
    photo: ImageBitmap? = null,
    modifier: Modifier = Modifier,
) {
    // The sheet is visible for every state except Idle, so callers hide it by setting the state
    // back to Idle.
    AnimatedVisibility(
        visible = state != UploadStatusState.Idle,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // The opaque background and blockTouchesBehind keep the screen underneath from showing
        // through or getting taps while the sheet is up.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ThemeManager.background)
                .blockTouchesBehind(),
        ) {
            val animationsDisabled = rememberAnimationsDisabled()
            val density = LocalDensity.current.density
            // The passport flag is read once here for the content key. Passport NeedBack then keys
            // as "reading", so going from Processing to NeedBack keeps the same screen without
            // animating.
            val isPassport = LocalDocumentFlow.current.documentType == DocumentType.PASSPORT
            // keepsOutgoing is true only when one side of the change is Idle, which happens as the
            // sheet opens or closes.
            AnimatedContent(
                targetState = state,
                transitionSpec = {
                    stepSwap(
                        reduceMotion = animationsDisabled,
                        keepsOutgoing = initialState is UploadStatusState.Idle ||
                            targetState is UploadStatusState.Idle,
                        density = density,
                    )
                },
                label = "document-upload-screen",
                contentKey = { uploadScreenKey(it, isPassport) },
            ) { current ->
                when (current) {
                    is UploadStatusState.Idle -> Unit

                    is UploadStatusState.Uploading,
                    is UploadStatusState.Processing,
                    -> ReadingDocumentScreen(photo = photo)

                    is UploadStatusState.Success -> {
                        // The effect is keyed on the response, so recomposing with the same
                        // response does not call onComplete again. A different response starts the
                        // effect again.
                        LaunchedEffect(current.response) { onComplete(current.response) }
                        ReadingDocumentScreen(photo = photo)
                    }

                    is UploadStatusState.Advanced -> {
                        val nextStep = current.nextStep
                        // Keying on nextStep means onAdvanced runs again only when a different
                        // step arrives, not on every recomposition.
                        LaunchedEffect(nextStep) { onAdvanced(nextStep) }
                        ReadingDocumentScreen(photo = photo)
                    }

                    is UploadStatusState.NeedBack -> {
                        if (LocalDocumentFlow.current.documentType == DocumentType.PASSPORT) {
                            // For passports the back scan starts at once with no prompt. The
                            // effect is keyed on the NeedBack value, so a new, unequal NeedBack
                            // calls onScanBack again.
                            LaunchedEffect(current) { onScanBack() }
                            ReadingDocumentScreen(photo = photo)
                        } else {
                            // Other document types show a prompt with the front photo, and the
                            // user starts the back scan from there. The review screen that follows
                            // is disabled while isSubmitting is true.
                            NowTheBackScreen(frontPhoto = photo, onScanBack = onScanBack)
                        }
                    }

                    is UploadStatusState.DataReview -> DataReviewScreen(
                        extracted = current.extracted,
                        error = current.error,
                        fieldErrors = current.fieldErrors,
                        enabled = !current.isSubmitting,
                        onConfirm = onConfirmDataReview,
                    )

                    is UploadStatusState.Error,
                    is UploadStatusState.DocumentNotAllowedError,
                    -> DocumentProblemView(state = current, onRetry = onRetry)
                }
            }
        }
    }
}

/**
 * Keys the root [AnimatedContent] by the screen shown rather than by the state itself, so state
 * changes that keep the same screen (back/reading/review/problem) don't animate.
 */
private fun uploadScreenKey(state: UploadStatusState, isPassport: Boolean): String = when (state) {
    is UploadStatusState.Idle -> "idle"
    is UploadStatusState.Uploading,
    is UploadStatusState.Processing,
    is UploadStatusState.Success,
    is UploadStatusState.Advanced,
    -> "reading"
    is UploadStatusState.NeedBack -> if (isPassport) "reading" else "back"
    is UploadStatusState.DataReview -> "review"
    is UploadStatusState.Error,
    is UploadStatusState.DocumentNotAllowedError,
    -> "problem"
}
