package me.didit.sdk.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.ui.components.FlowAlertScreen
import me.didit.sdk.ui.components.FlowButton
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.FlowLanguageHost
import me.didit.sdk.ui.flow.SystemState
import me.didit.sdk.ui.theme.DiditTheme
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

/**
 * Gates the verification flow during startup. The flow is not composed until the SDK is
 * [DiditSdkState.Ready]; until then a "Starting…" screen is shown, or a "Try again" / attempt-limit
 * screen once the start failed. [DiditSdkState.Idle] before the flow became ready hands back via
 * [onEnded].
 */
@Composable
fun StartAccessGate(onLeave: () -> Unit, onEnded: () -> Unit, flow: @Composable () -> Unit) {
    val state = DiditSdk.state.collectAsState()
    val triesUsedUpUntil = DiditSdk.triesUsedUpUntil.collectAsState()
    val startFailure = DiditSdk.startFailure.collectAsState()

    // Latched in Compose state: once the SDK was ready, the flow stays mounted even if the state
    // changes again afterwards.
    var ready by remember { mutableStateOf(DiditSdk.state.value == DiditSdkState.Ready) }

    // Idle only ends the gate while the flow was never ready.
    LaunchedEffect(state.value) {
        if (state.value == DiditSdkState.Ready) ready = true
        // ready is set before the Idle check, so Idle only ends the gate if Ready was never seen.
        if (state.value == DiditSdkState.Idle && !ready) onEnded()
    }

    if (ready) {
        flow()
        return
    }

    val access = when {
        // The attempt limit takes precedence over an Error state, so the limit screen is shown
        // even when the start also failed.
        triesUsedUpUntil.value != null -> StartAccess.TriesUsedUp(triesUsedUpUntil.value!!)
        state.value is DiditSdkState.Error -> StartAccess.CouldNotStart(startFailure.value)
        else -> StartAccess.Starting
    }
    // Only active while the flow is not mounted, because of the early return above.
    BackHandler(onBack = onLeave)
    DiditTheme {
        FlowLanguageHost {
            StartAccessScreen(
                state = access,
                nowMs = System.currentTimeMillis(),
                onRetry = { DiditSdk.retryStart() },
                onClose = onLeave.takeIf { DiditSdk.configuration?.showCloseButton != false },
                onLeave = onLeave,
            )
        }
    }
}

@Composable
internal fun StartAccessScreen(
    state: StartAccess,
    nowMs: Long,
    onRetry: () -> Unit,
    onClose: (() -> Unit)?,
    onLeave: () -> Unit,
) {
    // Keyed on the class, so the event fires once per kind of screen ("start_starting",
    // "start_couldnotstart", "start_triesusedup"). A change of failure or reset time within the
    // same kind logs nothing new.
    LaunchedEffect(state::class) {
        EventService.stepViewed("start_${state::class.java.simpleName.lowercase()}")
    }
    when (state) {
        StartAccess.Starting -> FlowAlertScreen(
            title = stringResource(R.string.didit_flow_starting_title),
            text = stringResource(R.string.didit_flow_starting_text),
            icon = {
                CircularProgressIndicator(Modifier.size(28.dp), color = MaterialTheme.colorScheme.primary)
            },
            onBack = onClose,
        )

        is StartAccess.CouldNotStart -> when (state.failure) {
            StartFailure.NETWORK -> FlowAlertScreen(
                title = stringResource(R.string.didit_flow_start_failed_title),
                text = stringResource(R.string.didit_flow_start_failed_text),
                icon = { Icon(Icons.Outlined.Warning, contentDescription = null) },
                onBack = onLeave,
            ) { FlowButton(stringResource(R.string.didit_common_try_again), onRetry) }

            // A refused start offers no retry and no back action on the screen itself. Close is
            // the only way out here, apart from the system back handled by the gate.
            StartFailure.REFUSED -> FlowAlertScreen(
                title = stringResource(SystemState.NOT_AVAILABLE.titleRes),
                text = stringResource(R.string.didit_flow_unavailable_text, hostAppName()),
                icon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
            ) {
                FlowButton(stringResource(R.string.didit_common_close), onLeave, kind = FlowButtonKind.SECONDARY)
            }

            StartFailure.SERVER -> FlowAlertScreen(
                title = stringResource(SystemState.OUR_ERROR.titleRes),
                text = stringResource(SystemState.OUR_ERROR.textRes),
                icon = { Icon(Icons.Outlined.Warning, contentDescription = null) },
                onBack = onLeave,
            ) { FlowButton(stringResource(R.string.didit_common_try_again), onRetry) }
        }

        is StartAccess.TriesUsedUp -> {
            val company = hostAppName()
            // nowMs is read when the gate composes, so the countdown only updates on
            // recomposition, not as time passes.
            val (count, pluralRes) = triesResetIn(state.resetsAtMs - nowMs)
            FlowAlertScreen(
                title = pluralStringResource(pluralRes, count, count),
                text = stringResource(R.string.didit_flow_blocked_text, company),
                icon = { Icon(Icons.Outlined.DateRange, contentDescription = null) },
                extraSlot = { Text(stringResource(R.string.didit_flow_blocked_mistake, company), style = FlowType.small, color = FlowColors.current.textSubtle, textAlign = TextAlign.Center) },
            ) { FlowButton(stringResource(R.string.didit_common_close), onLeave, kind = FlowButtonKind.SECONDARY) }
        }
    }
}

/** Time remaining before the verification-attempt limit resets, as a (count, plural-resource) pair
 *  for a localized plural — hours while under a day, else days (rounded up). */
fun triesResetIn(remainingMs: Long): Pair<Int, Int> {
    // Ceiling division with a floor of 1 hour: 90 minutes gives 2 hours, and zero or negative
    // remaining time still gives 1, so the title never says 0.
    val hours = ((remainingMs + HOUR_MS - 1) / HOUR_MS).coerceAtLeast(1)
    return if (hours >= 24) {
        // Days also round up, from the already rounded hours: 24 hours gives 1 day, 25 hours gives
        // 2 days. Anything 23 hours and 1 ms or more reaches this branch as 24 hours.
        val days = ((hours + 23) / 24).toInt()
        days to R.plurals.didit_flow_blocked_days
    } else {
        hours.toInt() to R.plurals.didit_flow_blocked_hours
    }
}

private const val HOUR_MS = 3_600_000L

@Composable
private fun hostAppName(): String {
    val ctx = LocalContext.current
    val info = ctx.applicationInfo
    return info.loadLabel(ctx.packageManager).toString()
}
