package me.didit.sdk.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.ui.components.FlowAlertScreen
import me.didit.sdk.ui.components.FlowButton
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.FlowMark
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.blockTouchesBehind
import me.didit.sdk.ui.flow.getFlowAppName

/**
 * Full-screen notice shown over the flow while the device is offline; taps never reach the flow
 * behind it. "Try again" shows its spinner while [isChecking]; the close button shows only when
 * [onCloseOffline] is set.
 */
@Composable
internal fun OfflineNoticeScreen(
    isChecking: Boolean,
    onTryAgain: () -> Unit,
    onCloseOffline: (() -> Unit)?,
) {
    FlowAlertScreen(
        title = stringResource(R.string.didit_error_offline_title),
        text = stringResource(R.string.didit_error_offline_description, getFlowAppName()),
        modifier = Modifier.blockTouchesBehind(),
        icon = { FlowMark(tone = FlowMarkTone.NEUTRAL, icon = R.drawable.didit_ic_flow_radio) },
        actions = {
            FlowButton(stringResource(R.string.didit_common_try_again), onTryAgain, loading = isChecking)
            onCloseOffline?.let {
                FlowButton(stringResource(R.string.didit_common_close), it, kind = FlowButtonKind.QUIET)
            }
        },
    )
}
