package me.didit.sdk.features.questionnaire.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import me.didit.sdk.features.questionnaire.QuestionnaireCoordinator
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.rememberRetained

/**
 * Questionnaire step.
 *
 * The screen body lives in [QuestionnaireView]. The retained coordinator is keyed
 * on `questionnaireId` via `key(id)`: the same instance is kept for an existing
 * id, a fresh one is created for a new id, and the coordinator is cleaned up
 * when it is released.
 */
@Composable
fun QuestionnaireStepView(
    questionnaireId: String,
    stepIndex: Int,
    stepCount: Int,
    onBack: (() -> Unit)? = null,
    onComplete: (SessionCurrentStep) -> Unit,
    onResponse: ((NextStepResponse) -> Unit)? = null,
    onCancel: (() -> Unit)? = null,
) {
    key(questionnaireId) {
        val retained = rememberRetained(dispose = QuestionnaireCoordinator::cleanup) { QuestionnaireCoordinator() }
        val coordinator = retained.value
        // Bind the callbacks and start the coordinator only once per retained instance.
        LaunchedEffect(Unit) {
            // Callbacks are assigned before start so that any result the coordinator reports
            // during start already has a receiver.
            coordinator.onComplete = onComplete
            coordinator.onResponse = onResponse
            // The effect runs again whenever this block re-enters composition, but startOnce keeps
            // start from running a second time on a retained coordinator that has already started.
            retained.startOnce(Unit) { coordinator.start() }
        }
        QuestionnaireView(
            coordinator = coordinator,
            currentFeatureIndex = stepIndex,
            totalFeatures = stepCount,
            onClose = onCancel,
            onFinished = {},
        )
    }
}
