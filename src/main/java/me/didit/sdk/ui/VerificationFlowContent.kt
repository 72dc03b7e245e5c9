/*
 * Renders the verification flow by collecting the coordinator's state flows and turning them into
 * one animated screen plus layered overlays. The flow state picks the routed screen inside
 * AnimatedContent, while the other collected values reach that screen as State holders. The
 * overlay, toast and notice are composed after the Surface in the language host, so they draw
 * above the routed screen. They are independent conditions, so the wait overlay and the offline
 * notice can show together, with the notice drawn on top.
 */
package me.didit.sdk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import me.didit.sdk.Configuration
import me.didit.sdk.ui.components.BackendProcessingOverlay
import me.didit.sdk.ui.components.FlowChrome
import me.didit.sdk.ui.components.FlowLanguageHost
import me.didit.sdk.ui.components.FlowOfflineToast
import me.didit.sdk.ui.components.stepSwap
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.NodePosition
import me.didit.sdk.ui.flow.VerificationCoordinator
import me.didit.sdk.ui.flow.stepWords
import me.didit.sdk.ui.screens.OfflineNoticeScreen
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Flow content inside [FlowLanguageHost]: the routed screen on the flow background,
 * plus the backend-processing overlay, the offline toast and the full-screen offline
 * notice. While the overlay or the notice shows, system back requests exit.
 */
@Composable
internal fun VerificationFlowContent(
    node: NodePosition?,
    requestExit: () -> Unit,
    config: Configuration,
    coordinator: VerificationCoordinator,
    reduceMotion: Boolean,
    density: Float,
) {
    // Each collectAsState subscribes to one coordinator flow, and every emission recomposes this
    // function with the new value.
    val flowState by coordinator.flowState.collectAsState()
    val features by coordinator.features.collectAsState()
    val currentFeatureIndex by coordinator.currentFeatureIndex.collectAsState()
    val isBackendProcessing by coordinator.isBackendProcessing.collectAsState()
    val sessionStatus by coordinator.sessionStatus.collectAsState()
    val completionDisplayMode by coordinator.completionDisplayMode.collectAsState()
    val errorConfig by coordinator.errorConfig.collectAsState()
    val hasNoNetwork by coordinator.hasNoNetwork.collectAsState()
    val isOffline by coordinator.isOffline.collectAsState()
    val isCheckingConnection by coordinator.isCheckingConnection.collectAsState()

    FlowLanguageHost(FlowChrome(stepWords = stepWords(node), node = node)) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = ThemeManager.background,
        ) {
            // The transition depends on both ends of the swap. It is flagged as a decision swap if
            // either the old or the new state is AwaitingDecision. The fourth argument is false
            // only when the old state is a Step whose step owns the camera. States that map to the
            // same flowScreenKey count as the same screen and are not animated as a swap.
            AnimatedContent(
                targetState = flowState,
                transitionSpec = {
                    val awaitingDecision = initialState is FlowState.AwaitingDecision ||
                        targetState is FlowState.AwaitingDecision
                    val ownsCamera = (initialState as? FlowState.Step)
                        ?.step
                        ?.ownsCamera == true
                    stepSwap(reduceMotion, awaitingDecision, !ownsCamera, density)
                },
                label = "flow-screen",
                contentKey = ::flowScreenKey,
            ) {
                // The content lambda may still be rendering an outgoing state during the
                // animation, so the other values go in as updated State holders and always read
                // the latest values.
                AnimatedFlowStateContent(
                    flowState = it,
                    config = config,
                    coordinator = coordinator,
                    requestExit = requestExit,
                    node = node,
                    featuresState = rememberUpdatedState(features),
                    currentFeatureIndexState = rememberUpdatedState(currentFeatureIndex),
                    isBackendProcessingState = rememberUpdatedState(isBackendProcessing),
                    sessionStatusState = rememberUpdatedState(sessionStatus),
                    completionDisplayModeState = rememberUpdatedState(completionDisplayMode),
                    errorConfigState = rememberUpdatedState(errorConfig),
                )
            }
        }

        // The wait overlay
        if (isBackendProcessing) {
            // While it shows, system back requests exit.
            BackHandler { requestExit() }
            // The step shown is one-based: at feature index 0 of 3 features the overlay shows step
            // 1 of 3.
            BackendProcessingOverlay(
                currentStep = currentFeatureIndex + 1,
                totalSteps = features.size,
                // Close only when the configuration shows one.
                onClose = if (config.showCloseButton) requestExit else null,
            )
        }

        // The toast covers only partial loss of network, since a full offline state shows the
        // notice instead, and only on the listed flow states. For example, it does not show while
        // awaiting a decision.
        if (hasNoNetwork &&
            !isOffline &&
            (flowState is FlowState.Step ||
                flowState is FlowState.Start ||
                flowState is FlowState.Transition ||
                flowState is FlowState.ResubmitInfo)
        ) {
            // Receives the language host's scope so the toast is placed within that host.
            FlowOfflineToast(this@FlowLanguageHost)
        }

        // Total offline — a full-screen notice
        if (isOffline) {
            // As with the wait overlay, system back leaves the flow while the notice shows.
            BackHandler { requestExit() }
            OfflineNoticeScreen(
                isChecking = isCheckingConnection,
                onTryAgain = coordinator::tryConnectionAgain,
                onCloseOffline = if (config.showCloseButton) {
                    // Closing from the notice goes through the coordinator's offline exit rather
                    // than requestExit.
                    coordinator::exitOffline
                } else {
                    // With the close button disabled in the configuration, the notice gets no
                    // close action.
                    null
                },
            )
        }
    }
}
