package me.didit.sdk.features.bank

import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.models.session.SessionStepData

/** Refresh the current step for a bank skip. */
internal suspend fun refreshBankSkipStep(): SessionStepData? = StepRecovery.refreshCurrentStepUntilSuccess("bank_skip")
