package me.didit.sdk.ui.screens

import androidx.compose.runtime.Composable
import me.didit.sdk.ui.components.FlowTopBar

/**
 * Top bar content for the start-KYC screen: a close button only, no back button.
 */
internal class StartKYCTopBarContent(private val onClose: () -> Unit) {
    @Composable
    operator fun invoke() {
        // Passing null for onBack leaves the close button as the only way out.
        FlowTopBar(onBack = null, onClose = onClose)
    }
}
