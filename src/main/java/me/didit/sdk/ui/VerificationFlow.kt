/*
 * Hosts the verification flow in Compose. VerificationFlow collects the coordinator's state flows
 * and renders VerificationFlowContent inside DiditTheme. Back presses and exit requests go through
 * an optional confirmation dialog before coordinator.cancel(). Connectivity is re-checked after
 * the app returns from the background. Each viewed step is reported to EventService, and
 * onComplete receives the result once isComplete turns true.
 */
package me.didit.sdk.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.VerificationError
import me.didit.sdk.VerificationResult
import me.didit.sdk.core.network.EventService
import me.didit.sdk.features.document.camera.LocalExitConfirmationShown
import me.didit.sdk.ui.components.ExitConfirmationDialog
import me.didit.sdk.ui.components.rememberAnimationsDisabled
import me.didit.sdk.ui.flow.ErrorConfig
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.VerificationCoordinator
import me.didit.sdk.ui.flow.nodePosition
import me.didit.sdk.ui.screens.VerificationErrorScreen
import me.didit.sdk.ui.theme.DiditTheme

const val UNSUPPORTED_STEP_MESSAGE = "Unsupported verification step"

@Composable
internal fun UnsupportedStepScreen(coordinator: VerificationCoordinator) {
    // Back presses and the error screen's third callback both call this, so either way the flow
    // ends with the same Unknown error.
    val exit: () -> Unit = {
        coordinator.finishWithError(VerificationError.Unknown(UNSUPPORTED_STEP_MESSAGE))
    }
    BackHandler(onBack = exit)
    // The second callback does nothing, so only the exit callback leaves this screen.
    VerificationErrorScreen(
        ErrorConfig.STEP_NOT_AVAILABLE,
        {},
        exit,
    )
}

@Composable
fun VerificationFlow(onComplete: (VerificationResult) -> Unit) {
    val coordinator: VerificationCoordinator = viewModel()
    val flowState by coordinator.flowState.collectAsState()
    val features by coordinator.features.collectAsState()
    val currentFeatureIndex by coordinator.currentFeatureIndex.collectAsState()
    val sessionStatus by coordinator.sessionStatus.collectAsState()
    val completionDisplayMode by coordinator.completionDisplayMode.collectAsState()
    val errorConfig by coordinator.errorConfig.collectAsState()
    val isComplete by coordinator.isComplete.collectAsState()
    val result by coordinator.result.collectAsState()
    val isBackendProcessing by coordinator.isBackendProcessing.collectAsState()
    val isOffline by coordinator.isOffline.collectAsState()
    val isCheckingConnection by coordinator.isCheckingConnection.collectAsState()
    val hasNoNetwork by coordinator.hasNoNetwork.collectAsState()
    // Falls back to Configuration.DEFAULT when the SDK holds no configuration, and is read again
    // on every recomposition.
    val config = DiditSdk.configuration ?: Configuration.DEFAULT

    // Uses remember rather than rememberSaveable, so the dialog's visibility survives
    // recomposition but is reset when the activity is recreated.
    var showExitConfirmationDialog by remember { mutableStateOf(false) }

    val requestExit: () -> Unit = {
        if (config.showExitConfirmation) {
            showExitConfirmationDialog = true
        } else {
            coordinator.cancel()
        }
    }

    BackHandler {
        // Once the flow is Done, back finishes with success instead of asking to exit.
        if (flowState is FlowState.Done) {
            coordinator.finishWithSuccess()
        } else {
            requestExit()
        }
    }

    // Re-check connectivity when the app comes back from the background.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // Adding an observer replays ON_START to reach the current state. This flag makes the
        // check run only after a real ON_STOP, not on first attach.
        var wasStopped = false
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                wasStopped = true
            }
            if (event == Lifecycle.Event.ON_START && wasStopped) {
                coordinator.checkConnection()
            }
        }
        lifecycle.addObserver(observer)
        // Removing the observer when the effect leaves, or when the lifecycle changes, keeps stale
        // observers from triggering extra checks.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Keyed only on isComplete, so this runs again only when that flag changes, and it reads
    // result from the current composition.
    LaunchedEffect(isComplete) {
        if (isComplete && result != null) {
            onComplete(result!!)
        }
    }

    if (showExitConfirmationDialog) {
        ExitConfirmationDialog(
            {
                // Hides the dialog before cancelling, so it is not shown again if this composable
                // stays on screen.
                showExitConfirmationDialog = false
                coordinator.cancel()
            },
            { showExitConfirmationDialog = false },
        )
    }

    // May be null, in which case EventService receives null for both index and total.
    val node = nodePosition(features, currentFeatureIndex)

    LaunchedEffect(flowState) {
        val step = flowState as? FlowState.Step
        if (step != null) {
            // For example, a step value of "DOCUMENT" becomes "step_document". Locale.ROOT keeps
            // the lowercasing independent of the device language.
            EventService.stepViewed(
                "step_${step.step.value.lowercase(Locale.ROOT)}",
                node?.index,
                node?.total,
            )
        }
    }

    val reduceMotion = rememberAnimationsDisabled()
    val density = LocalDensity.current.density

    DiditTheme {
        // Lets descendant screens see whether the exit dialog is currently shown.
        CompositionLocalProvider(LocalExitConfirmationShown provides showExitConfirmationDialog) {
            VerificationFlowContent(node, requestExit, config, coordinator, reduceMotion, density)
        }
    }
}

/**
 * Stable screen key for a flow state: transitions are keyed by step and instance number,
 * steps by step; other states are their own key.
 */
internal fun flowScreenKey(state: FlowState): Any = when (state) {
    is FlowState.Transition -> "transition-${state.step.value}-${state.instanceNumber}"
    is FlowState.Step -> "step-${state.step.value}"
    else -> state
}
