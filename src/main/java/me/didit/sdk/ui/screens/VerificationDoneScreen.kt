package me.didit.sdk.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.session.CompletionDisplayMode
import me.didit.sdk.ui.components.FlowAlertScreen
import me.didit.sdk.ui.components.FlowButton
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.FlowMark
import me.didit.sdk.ui.components.ReferenceChip
import me.didit.sdk.ui.flow.getFlowAppName
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Completion screen shown for every session end state. The [ResultKind] derived from [status] and
 * [mode] selects the mark (tone + icon), title, text and primary action.
 *
 * With [CompletionDisplayMode.SUBMITTED], approved, declined and in-review sessions all show the
 * "submitted" result instead of the decision; [CompletionDisplayMode.DECISION] is the default.
 */
@Composable
fun VerificationDoneScreen(
    status: SessionStatus,
    onDone: () -> Unit,
    mode: CompletionDisplayMode = CompletionDisplayMode.DECISION,
    modifier: Modifier = Modifier,
) {
    val result = resultOf(status, mode)
    val appName = getFlowAppName()
    // Only results that show a reference look it up; a blank reference counts as unknown.
    val reference = if (result.showsReference) resultReference() else null
    // Keyed on result, so the event fires once per distinct result, not on every recomposition;
    // SUBMITTED logs "result_submitted".
    LaunchedEffect(result) { EventService.stepViewed("result_${result.name.lowercase()}") }

    // A result that would show a reference but has none uses its no-reference text instead; the
    // app name fills the string's placeholder either way.
    FlowAlertScreen(
        title = stringResource(result.title),
        body = stringResource(
            if (result.showsReference && reference == null) result.textNoReference else result.text,
            appName,
        ),
        modifier = modifier,
        hero = { FlowMark(tone = result.tone, icon = result.icon) },
        kicker = { reference?.let { ReferenceChip(it) } },
        footer = {
            // Name the host app on the button when the theme provides one; otherwise fall back to "Continue".
            // Results without a primary action get the secondary button style.
            val backAppName = ThemeManager.appName?.takeIf { it.isNotBlank() }
            val label = backAppName?.let { stringResource(R.string.didit_flow_result_back, it) }
                ?: stringResource(R.string.didit_done_continue)
            FlowButton(label = label, onClick = onDone, kind = if (result.primaryAction) FlowButtonKind.PRIMARY else FlowButtonKind.SECONDARY)
        },
    )
}

/** The result reference shown as the reference chip, or null if not known yet. */
fun resultReference(): String? = DiditSdk.sessionStepData?.sessionReference?.takeIf { it.isNotBlank() }

/**
 * The session reference, falling back to the session id, or an empty string when no session data is known.
 */
fun sessionReference(): String =
    DiditSdk.sessionStepData?.let { it.sessionReference ?: it.sessionId }.orEmpty()

// MARK: - Status to result

internal fun resultOf(status: SessionStatus, mode: CompletionDisplayMode): ResultKind {
    // This is an exhaustive when with no else branch, so a new SessionStatus value must be mapped
    // here before this compiles.
    val decision = when (status) {
        SessionStatus.APPROVED -> ResultKind.APPROVED
        SessionStatus.DECLINED -> ResultKind.DECLINED
        // Unfinished states such as IN_PROGRESS and NOT_STARTED also land on the in-review screen.
        SessionStatus.IN_REVIEW, SessionStatus.PRE_REVIEW, SessionStatus.IN_PROGRESS,
        SessionStatus.NOT_STARTED, SessionStatus.RESUBMITTED, SessionStatus.AWAITING_USER,
        -> ResultKind.IN_REVIEW
        // EXPIRED and ABANDONED share the same screen.
        SessionStatus.EXPIRED,
        SessionStatus.ABANDONED,
        -> ResultKind.EXPIRED
        // KYC_EXPIRED has its own screen, separate from the generic session-expired one.
        SessionStatus.KYC_EXPIRED -> ResultKind.ID_EXPIRED
    }
    // 'submitted' replaces decision-bearing endings with the "submitted" result;
    // expired results keep their own screen.
    val interim = decision == ResultKind.APPROVED || decision == ResultKind.DECLINED || decision == ResultKind.IN_REVIEW
    // For example, SUBMITTED with DECLINED gives SUBMITTED, while SUBMITTED with ABANDONED stays
    // EXPIRED.
    return if (mode == CompletionDisplayMode.SUBMITTED && interim) ResultKind.SUBMITTED else decision
}
