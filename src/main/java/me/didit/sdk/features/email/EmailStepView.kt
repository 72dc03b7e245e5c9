/*
 * Keeps one email-step coordinator alive across recompositions, gives it the completion and
 * response callbacks, starts it once, and renders the verification view bound to it.
 */
package me.didit.sdk.features.email

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope

import me.didit.sdk.features.email.ui.EmailVerificationView
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.rememberRetained

/**
 * Hosts [EmailCoordinator] ([EmailVerificationView]) for the email step.
 */
@Composable
internal fun EmailStepView(
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
    onComplete: (SessionCurrentStep?) -> Unit,
    onResponse: ((NextStepResponse) -> Unit)? = null,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // rememberRetained gets this composition's coroutine context, the EmailCoordinator::cleanup
    // reference and a factory that builds the coordinator from the value passed in as it.
    val retained = rememberRetained(scope.coroutineContext, EmailCoordinator::cleanup) {
        EmailCoordinator(it)
    }
    val coordinator = retained.value

    // Keyed on Unit, so it runs once when entering composition; later changes to onComplete or
    // onResponse are not copied into the coordinator.
    LaunchedEffect(Unit) {
        coordinator.onComplete = onComplete
        coordinator.onResponse = onResponse
        // startOnce guards the start call, so coordinator.start() is not triggered again by this
        // effect.
        retained.startOnce(Unit) { coordinator.start() }
    }

    EmailVerificationView(
        coordinator = coordinator,
        currentStep = currentStep,
        totalSteps = totalSteps,
        onClose = onClose,
        onBack = onBack
    )
}
