package me.didit.sdk.core.nfc

import androidx.compose.runtime.Composable
import me.didit.sdk.models.session.SessionCurrentStep

/** Contract implemented by the optional NFC feature module. */
interface NfcStepRenderer {
    /**
     * NfcStepRegistry creates implementations reflectively, so they need a no-arg constructor.
     */
    @Composable
    fun Render(
        stepIndex: Int,
        stepCount: Int,
        onRetry: (() -> Unit)?,
        onExit: () -> Unit,
        onComplete: (SessionCurrentStep) -> Unit,
    )
}
