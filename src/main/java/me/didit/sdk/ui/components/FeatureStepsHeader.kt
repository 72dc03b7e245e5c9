/*
 * Wraps FlowTopBar under a feature-step name, passing every argument through unchanged and adding
 * nothing else.
 */
package me.didit.sdk.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable
fun FeatureStepsHeader(
    step: Int,
    totalSteps: Int,
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    FlowTopBar(
        step = step,
        totalSteps = totalSteps,
        onBack = onBack,
        onClose = onClose,
        modifier = modifier
    )
}
