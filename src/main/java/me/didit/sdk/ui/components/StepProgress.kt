package me.didit.sdk.ui.components

/**
 * Step progress state: the current step, the total step count and an
 * optional close action.
 */
data class StepProgress(
    val current: Int,
    val total: Int,
    val onClose: (() -> Unit)?,
)
