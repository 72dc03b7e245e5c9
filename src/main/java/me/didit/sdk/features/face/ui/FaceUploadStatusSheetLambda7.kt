/*
 * Stores every argument of the status sheet plus two flag integers so that Compose can call it as
 * a (Composer, Int) block; each call forwards the stored values unchanged to
 * faceUploadStatusSheetContent along with the composer and change bits supplied at call time.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.Composer
import kotlin.jvm.functions.Function2
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.NextStepResponse

// Re-runs the sheet content with the captured arguments when its scope recomposes.
internal class FaceUploadStatusSheetLambda7(
    private val state: FaceUploadState,
    private val onRetry: () -> Unit,
    private val onContinue: (NextStepResponse) -> Unit,
    private val onError: Function1<*, *>,
    private val onCancel: () -> Unit,
    private val canRetry: Boolean,
    private val errorCode: Int?,
    private val titleRes: Int,
    private val onDismiss: () -> Unit,
    private val flags: Int,
    private val flags1: Int,
) : Function2<Composer?, Int?, Unit?> {
    /**
     * Only composer and changed differ between calls; all other arguments stay as captured at
     * construction.
     */
    override fun invoke(composer: Composer?, changed: Int?): Unit? {
        // Whatever the content function returns is passed back unchanged.
        return faceUploadStatusSheetContent(
            state = state,
            onRetry = onRetry,
            onContinue = onContinue,
            onError = onError,
            onCancel = onCancel,
            canRetry = canRetry,
            errorCode = errorCode,
            titleRes = titleRes,
            onDismiss = onDismiss,
            flags = flags,
            flags1 = flags1,
            composer = composer,
            changed = changed,
        )
    }
}
