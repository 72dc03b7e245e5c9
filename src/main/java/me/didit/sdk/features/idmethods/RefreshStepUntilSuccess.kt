/*
 * Refreshes the "id_methods" current step through StepRecovery until it succeeds, which may yield
 * null.
 */
package me.didit.sdk.features.idmethods

import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.models.session.SessionStepData

internal suspend fun refreshStepUntilSuccess(): SessionStepData? =
    StepRecovery.refreshCurrentStepUntilSuccess("id_methods")
