package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkEnding
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.ui.BankButton
import me.didit.sdk.features.bank.ui.BankCenterScreen
import me.didit.sdk.features.bank.ui.BankTextNote

// The screen shown once a bank link has ended, and the choice of title,
// description and buttons for each kind of ending.

@Composable
internal fun ColumnScope.EndedScreen(state: BankLinkUiState, coordinator: BankLinkCoordinator) {
    val ending = state.ending
    val app = appName(state)
    val bank = bankName(state)
    // The renew date is null when the link or its renew data is absent, and the renew endings then
    // use their generic descriptions.
    val copy = endingCopy(ending, app, bank, formatDate(state.link?.renew?.currentEndsAt), hasAppName(state), state.canRetryRedeem)
    // An empty titleArgs spreads to no format arguments, which plain titles need.
    val title = stringResource(copy.title, *copy.titleArgs.toTypedArray())
    val description = stringResource(copy.description, *copy.args.toTypedArray())
    val buttons = buildList {
        // Retrying the bank is offered only for an unavailable bank. Choosing another bank is
        // secondary there but primary in the branch below.
        if (state.ending == BankLinkEnding.BANK_UNAVAILABLE && state.canRetryBank) {
            add(BankButton(text = stringResource(R.string.didit_bank_try_again), primary = true, enabled = !state.isBusy, onClick = coordinator::retryBankStart))
            if (state.canOpenBankList) {
                add(BankButton(text = stringResource(R.string.didit_bank_choose_another_bank), primary = false, enabled = !state.isBusy, onClick = coordinator::openAnotherBank))
            }
        }
        if (state.canOpenBankList && (state.ending == BankLinkEnding.ONGOING_UNAVAILABLE || state.ending == BankLinkEnding.CORPORATE_APPROVAL)) {
            add(BankButton(text = stringResource(R.string.didit_bank_choose_another_bank), primary = true, enabled = !state.isBusy, onClick = coordinator::openAnotherBank))
        }
        // This button depends only on canRetryRedeem, not on the ending. The FAILED copy reads the
        // same flag to pick its retry wording.
        if (state.canRetryRedeem) {
            add(BankButton(text = stringResource(R.string.didit_bank_try_again), primary = true, enabled = !state.isBusy, onClick = coordinator::retryRedeem))
        }
        // "Continue" is the primary action only when nothing else is offered.
        add(BankButton(text = stringResource(R.string.didit_common_continue), primary = isEmpty(), onClick = coordinator::close))
    }
    BankCenterScreen(title, description, null, buttons) {
        EndedIllustration()
    }
    // The note appears below the screen only when there is action error text.
    actionErrorText(state)?.let { BankTextNote(it) }
}

/**
 * `when` is used as an expression, so every BankLinkEnding needs a branch here. `args` fill the
 * description and `titleArgs` fill the title.
 */
private fun endingCopy(
    ending: BankLinkEnding,
    app: String,
    bank: String?,
    renewEnd: String?,
    hasApp: Boolean,
    canRetry: Boolean = false,
): EndingCopy = when (ending) {
    // Without the application name the wording is softened.
    BankLinkEnding.EXPIRED, BankLinkEnding.CANCELLED -> if (hasApp) EndingCopy(R.string.didit_bank_link_ended_cancelled_title, R.string.didit_bank_link_ended_cancelled_lede, listOf(app)) else EndingCopy(R.string.didit_bank_link_ended_cancelled_title, R.string.didit_bank_link_ended_cancelled_lede_no_app)
    BankLinkEnding.CONSENT_DECLINED -> EndingCopy(R.string.didit_bank_link_ended_consent_declined_title, R.string.didit_bank_link_ended_consent_declined_lede, listOf(app))
    BankLinkEnding.DECLINED -> EndingCopy(R.string.didit_bank_link_ended_declined_title, R.string.didit_bank_link_ended_declined_lede, listOf(app))
    // Title args hold the bank only when it is known, so the generic title gets no argument. The
    // description falls back to the app name when the bank is null.
    BankLinkEnding.BANK_UNAVAILABLE -> EndingCopy(
        if (bank != null) R.string.didit_bank_link_ended_bank_down_title else R.string.didit_bank_link_ended_bank_down_title_generic,
        R.string.didit_bank_link_ended_bank_down_lede,
        listOf(bank ?: app),
        listOfNotNull(bank),
    )
    BankLinkEnding.BANK_CANCELLED -> EndingCopy(R.string.didit_bank_link_ended_bank_cancelled_title, R.string.didit_bank_link_ended_bank_cancelled_lede, listOf(app))
    BankLinkEnding.ONGOING_UNAVAILABLE -> EndingCopy(R.string.didit_bank_link_ended_ongoing_unavailable_title, R.string.didit_bank_link_ended_ongoing_unavailable_lede, listOf(app))
    BankLinkEnding.CORPORATE_APPROVAL -> EndingCopy(R.string.didit_bank_link_ended_corporate_title, R.string.didit_bank_link_ended_corporate_lede, listOf(app))
    BankLinkEnding.READ_LIMIT -> EndingCopy(R.string.didit_bank_link_ended_read_limit_title, R.string.didit_bank_link_ended_read_limit_lede, listOf(app))
    BankLinkEnding.LINK_USED -> EndingCopy(R.string.didit_bank_link_ended_link_used_title, R.string.didit_bank_link_ended_link_used_lede, listOf(app))
    // Completed reuses the read-limit title; only the description differs.
    BankLinkEnding.COMPLETED -> EndingCopy(R.string.didit_bank_link_ended_read_limit_title, R.string.didit_bank_link_ended_completed_lede, listOf(app))
    // With a date, the description takes two arguments in order: app name, then date.
    BankLinkEnding.RENEW_NOT_NEEDED ->
        if (renewEnd != null) EndingCopy(R.string.didit_bank_link_ended_renew_not_needed_title, R.string.didit_bank_link_ended_renew_not_needed_lede, listOf(app, renewEnd))
        else EndingCopy(R.string.didit_bank_link_ended_renew_not_needed_title, R.string.didit_bank_link_ended_renew_not_needed_lede_generic, listOf(app))
    BankLinkEnding.RENEW_EXPIRED -> if (hasApp) EndingCopy(R.string.didit_bank_link_ended_renew_expired_title, R.string.didit_bank_link_ended_renew_expired_lede, listOf(app)) else EndingCopy(R.string.didit_bank_link_ended_renew_expired_title, R.string.didit_bank_link_ended_renew_expired_lede_no_app)
    BankLinkEnding.RENEW_MISMATCH ->
        if (renewEnd != null) EndingCopy(R.string.didit_bank_link_ended_renew_mismatch_title, R.string.didit_bank_link_ended_renew_mismatch_lede, listOf(app, renewEnd))
        else EndingCopy(R.string.didit_bank_link_ended_renew_mismatch_title, R.string.didit_bank_link_ended_renew_mismatch_lede_generic, listOf(app))
    // A failure the user can now retry reads differently from a dead end.
    BankLinkEnding.FAILED -> if (canRetry) EndingCopy(R.string.didit_bank_link_ended_failed_title, R.string.didit_bank_link_ended_failed_retry_lede) else EndingCopy(R.string.didit_bank_link_ended_failed_title, R.string.didit_bank_link_ended_failed_lede, listOf(app))
}
