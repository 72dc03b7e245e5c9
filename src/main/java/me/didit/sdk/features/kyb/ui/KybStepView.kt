/*
 * Picks the KYB composable that matches the coordinator's current screen and recomposes whenever
 * that screen changes. Every screen gets the same coordinator, totalSteps and onClose, plus a
 * one-based step number taken from the zero-based stepIndex.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.KybScreen

/**
 * Routes to the correct KYB screen based on coordinator state.
 *
 * The current step passed to each screen is `stepIndex + 1`.
 */
@Composable
internal fun KybStepView(
    coordinator: KybCoordinator,
    totalSteps: Int,
    stepIndex: Int,
    onClose: (() -> Unit)? = null,
) {
    // collectAsState subscribes for as long as this composable stays in composition, so the
    // coordinator moves between screens just by updating currentScreen.
    val screen by coordinator.currentScreen.collectAsState()

    when (screen) {
        // A stepIndex of 0 is shown as step 1 of totalSteps.
        KybScreen.SEARCH -> CompanySearchScreen(coordinator, stepIndex + 1, totalSteps, onClose)
        KybScreen.RESULTS -> SearchResultsScreen(coordinator, stepIndex + 1, totalSteps, onClose)
        KybScreen.CONFIRMATION -> CompanyConfirmationScreen(coordinator, stepIndex + 1, totalSteps, onClose)
        KybScreen.MANUAL_ENTRY -> ManualEntryScreen(coordinator, stepIndex + 1, totalSteps, onClose)
        KybScreen.PROCESSING -> ProcessingScreen(coordinator, stepIndex + 1, totalSteps, onClose)
        KybScreen.DOCUMENTS -> DocumentUploadScreen(coordinator, stepIndex + 1, totalSteps, onClose)
        KybScreen.KEY_PEOPLE_CONFIRMATION -> KeyPeopleConfirmationScreen(coordinator, stepIndex + 1, totalSteps, onClose)
        // SENDING_LINKS and ASSOCIATED_PARTIES both open AssociatedPartiesScreen with identical
        // arguments.
        KybScreen.SENDING_LINKS -> AssociatedPartiesScreen(coordinator, stepIndex + 1, totalSteps, onClose)
        KybScreen.ASSOCIATED_PARTIES -> AssociatedPartiesScreen(coordinator, stepIndex + 1, totalSteps, onClose)
    }
}
