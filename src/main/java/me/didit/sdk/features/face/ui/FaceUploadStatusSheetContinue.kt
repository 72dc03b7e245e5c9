/*
 * Composable that reacts only to a successful face upload, launching an effect that hands the
 * upload's next-step response to onContinue.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.NextStepResponse

@Composable
internal fun FaceUploadStatusSheet(
    state: FaceUploadState,
    onRetry: () -> Unit,
    onContinue: (NextStepResponse) -> Unit,
    onError: Function1<*, *>,
    onCancel: () -> Unit,
    canRetry: Boolean,
    errorCode: Int?,
    titleRes: Int,
    onDismiss: () -> Unit
) {
    // Passes the upload response on as soon as the upload has succeeded.
    if ((state is FaceUploadState.Success)) {
        // Keying the effect on state fires onContinue once per distinct Success value, not again
        // on every recomposition.
        LaunchedEffect(
            state
        ) {
            onContinue(state.response)
        }
    }
}
