/*
 * Shows the phone verification step: a PhoneCoordinator is kept across recompositions with
 * rememberRetained, given the step's callbacks, started, and handed to PhoneVerificationView for
 * rendering.
 */
package me.didit.sdk.features.phone

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import me.didit.sdk.features.phone.ui.PhoneVerificationView
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.rememberRetained

@Composable
fun PhoneStepView(
    totalFeatures: Int,
    stepIndex: Int,
    onClose: (() -> Unit)? = null,
    onComplete: (SessionCurrentStep?) -> Unit,
    onResponse: ((NextStepResponse) -> Unit)? = null,
    onBack: () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    // The coordinator is built on this composition's coroutine context, and
    // PhoneCoordinator::cleanup is passed as its dispose action.
    val retained = rememberRetained(
        coroutineScope.coroutineContext,
        dispose = PhoneCoordinator::cleanup,
        create = { scope -> PhoneCoordinator(scope) }
    )
    val coordinator = retained.value

    LaunchedEffect(Unit) {
        // The callbacks are assigned before start so the coordinator already holds them when it
        // starts; start goes through startOnce keyed on Unit instead of being called directly.
        coordinator.onComplete = onComplete
        coordinator.onResponse = onResponse
        retained.startOnce(key = Unit) {
            coordinator.start()
        }
    }

    PhoneVerificationView(
        coordinator = coordinator,
        totalFeatures = totalFeatures,
        stepIndex = stepIndex,
        onClose = onClose,
        onBack = onBack
    )
}
