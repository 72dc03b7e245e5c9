package me.didit.sdk.features.bank.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import me.didit.sdk.features.bank.BankCoordinator
import me.didit.sdk.features.bank.BankRedirectRecovery
import me.didit.sdk.features.bank.rememberBankRedirectLauncher
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.rememberRetained

// The composable that hosts the bank step, wiring its coordinator, callbacks and
// lifecycle observer into the screen content.
@Composable
fun BankStepView(
    stepCount: Int,
    stepIndex: Int,
    onBack: (() -> Unit)?,
    onComplete: (SessionCurrentStep) -> Unit,
    onResponse: (NextStepResponse) -> Unit,
    onUnsupported: () -> Unit,
    onError: () -> Unit,
) {
    // Only the application context reaches the retained store, so it holds no activity reference.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The coordinator outlives recomposition; it runs in the scope handed over by the retained holder.
    val retained = rememberRetained(scope.coroutineContext, BankCoordinator::dispose) { retainedScope ->
        BankCoordinator(retainedScope, redirectStore = BankRedirectRecovery(context.applicationContext))
    }
    val coordinator = retained.value
    val openBrowser = rememberBankRedirectLauncher(coordinator)
    // The coordinator's callbacks are set once per coordinator, so they read these updated states
    // and always reach the newest caller lambdas.
    val currentOnComplete by rememberUpdatedState(onComplete)
    val currentOnResponse by rememberUpdatedState(onResponse)
    val currentOnUnsupported by rememberUpdatedState(onUnsupported)
    val currentOnError by rememberUpdatedState(onError)

    LaunchedEffect(coordinator) {
        coordinator.onComplete = { step -> currentOnComplete(step) }
        coordinator.onResponse = { response -> currentOnResponse(response) }
        coordinator.onUnsupported = { currentOnUnsupported() }
        coordinator.onError = { currentOnError() }
        coordinator.openBrowser = openBrowser
        // Callbacks are assigned before start so that events raised by start already have
        // handlers. Start goes through the retained holder's startOnce instead of being called
        // directly, because this effect relaunches whenever the composable re-enters composition.
        retained.startOnce(Unit) {
            coordinator.start()
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // ON_RESUME fires on every resume, and also right after addObserver when the screen is
        // already resumed, so didReturnFromBrowser can run with no redirect pending.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                coordinator.didReturnFromBrowser()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The zero-based index is shown one-based: index 0 of 3 displays as 1.
    BankScreenContent(
        state = coordinator.state.collectAsState().value,
        stepIndex = stepIndex + 1,
        stepCount = stepCount,
        onBack = onBack,
        actions = coordinator,
    )
}
