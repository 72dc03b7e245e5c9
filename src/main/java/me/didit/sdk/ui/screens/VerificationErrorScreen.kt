/*
 * Shows a full-screen alert for a system state of the flow, built from an ErrorConfig. The
 * config's own title and description take precedence; otherwise the SystemState extension
 * properties at the end of the file supply the icon and string resources. Each time the screen is
 * shown, a step-view event is logged once per kind. The actions are chosen from the config's retry
 * flag and whether an exit callback was passed.
 */
package me.didit.sdk.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.ui.components.FlowAlertScreen
import me.didit.sdk.ui.components.FlowButton
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.FlowMark
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.ReferenceChip
import me.didit.sdk.ui.components.StateScene
import me.didit.sdk.ui.flow.ErrorConfig
import me.didit.sdk.ui.flow.SystemState
import me.didit.sdk.ui.flow.getFlowAppName

/**
 * Error screen displayed for a system state such as an internal error,
 * a load failure, being offline or an expired session.
 *
 * @param errorConfig Error configuration with kind, optional title, optional description and retry flag.
 * @param onRetry Callback when user taps Try again button.
 * @param onExit Callback when user closes the screen.
 */
@Composable
internal fun VerificationErrorScreen(
    errorConfig: ErrorConfig,
    onRetry: () -> Unit,
    onExit: (() -> Unit)?,
    modifier: Modifier = Modifier,
    scene: StateScene? = null,
    exitText: String = stringResource(R.string.didit_common_close),
    isRetrying: Boolean = false,
) {
    val kind = errorConfig.kind

    // Keyed on kind, so the event is sent when the screen enters composition and again only if the
    // kind changes, not on every recomposition; OFFLINE, for example, is logged as
    // "system_offline".
    LaunchedEffect(kind) {
        EventService.stepViewed("system_${kind.name.lowercase()}")
    }

    // The description resource receives the flow app name as its format argument.
    val title = errorConfig.title ?: stringResource(kind.titleRes)
    val description = errorConfig.description ?: stringResource(
        kind.textRes,
        getFlowAppName(),
    )

    FlowAlertScreen(
        title = title,
        text = description,
        modifier = modifier,
        icon = {
            FlowMark(
                tone = FlowMarkTone.NEUTRAL,
                symbol = if (scene == StateScene.EXPIRED) {
                    // An EXPIRED scene forces the clock icon whatever the kind is.
                    R.drawable.didit_ic_flow_clock
                } else {
                    kind.icon
                },
            )
        },
        reference = {
            if (kind == SystemState.OUR_ERROR && errorConfig.title == null) {
                // The reference chip appears only for OUR_ERROR when it uses the default title; a
                // custom title hides it.
                ReferenceChip(sessionReference())
            }
        },
        actions = {
            if (errorConfig.isRetryable) {
                // The retry button appears only when the error is retryable, and isRetrying puts
                // it in its loading state.
                FlowButton(
                    title = stringResource(R.string.didit_common_try_again),
                    onClick = onRetry,
                    isLoading = isRetrying,
                )
            }
            onExit?.let {
                // The exit button is quiet when it sits below the retry button and secondary when
                // it is the only action. If the error is not retryable and onExit is null, the
                // screen has no actions.
                FlowButton(
                    title = exitText,
                    onClick = it,
                    kind = if (errorConfig.isRetryable) {
                        FlowButtonKind.QUIET
                    } else {
                        FlowButtonKind.SECONDARY
                    },
                )
            }
        },
    )
}

/**
 * These when blocks have no else branch, so a new SystemState value will not compile until icon,
 * titleRes and textRes all map it.
 */
val SystemState.icon: Int
    get() = when (this) {
        SystemState.OUR_ERROR -> R.drawable.didit_ic_flow_alert
        SystemState.COULD_NOT_LOAD -> R.drawable.didit_ic_flow_rotate_cw
        SystemState.OFFLINE -> R.drawable.didit_ic_flow_radio
        SystemState.STEP_NOT_AVAILABLE -> R.drawable.didit_ic_flow_layers
        SystemState.NOT_AVAILABLE -> R.drawable.didit_ic_flow_info
        SystemState.EXPIRED -> R.drawable.didit_ic_flow_clock
    }

val SystemState.titleRes: Int
    get() = when (this) {
        SystemState.OUR_ERROR -> R.string.didit_flow_error_ours_title
        SystemState.COULD_NOT_LOAD -> R.string.didit_flow_error_load_title
        SystemState.OFFLINE -> R.string.didit_error_offline_title
        SystemState.STEP_NOT_AVAILABLE -> R.string.didit_flow_unsupported_title
        SystemState.NOT_AVAILABLE -> R.string.didit_flow_unavailable_title
        SystemState.EXPIRED -> R.string.didit_flow_result_expired_title
    }

val SystemState.textRes: Int
    get() = when (this) {
        SystemState.OUR_ERROR -> R.string.didit_flow_error_ours_text
        SystemState.COULD_NOT_LOAD -> R.string.didit_flow_error_load_text
        SystemState.OFFLINE -> R.string.didit_error_offline_description
        SystemState.STEP_NOT_AVAILABLE -> R.string.didit_flow_unsupported_text
        SystemState.NOT_AVAILABLE -> R.string.didit_flow_unavailable_text
        SystemState.EXPIRED -> R.string.didit_flow_result_expired_text
    }
