package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.bank.BankFailure
import me.didit.sdk.features.bank.BankModel
import me.didit.sdk.features.bank.BankResultKind
import me.didit.sdk.features.bank.BankState
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.VfMark

// ── Outcome ─────────────────────────────────────────────────────────────

@Composable
private fun OutcomeScreen(scope: ColumnScope, state: BankState, actions: BankActions) {
    val kind = state.resultKind
    // Outcomes whose match result is hidden are presented as a successful connection.
    val connected = when (kind) {
        BankResultKind.Connected -> true
        else -> BankModel.hidesMatch(
            kind,
            state.config?.showMatchResult == true,
            state.resultActions.canContinue
        )
    }
    val bank = state.institution
    val connect = state.resultActions
    val canRetry = connect.retrySameBank || connect.chooseAnotherBank
    val typed = state.isTypedAccount
    val failure = (kind as? BankResultKind.Failure)?.failure
    // Branch order matters: connected is tested first, so a failure whose match result is hidden
    // still gets the connected headline and none of the failure texts below.
    val (headline, body) = when {
        connected -> Pair(stringResource(R.string.didit_bank_success_result_connected), connectedDescription(state))
        kind == BankResultKind.NoMatch -> Pair(
            stringResource(R.string.didit_bank_no_match_title),
            stringResource(
                if (typed) R.string.didit_bank_no_match_typed_description else R.string.didit_bank_no_match_description
            )
        )
        kind == BankResultKind.NoIdentity -> Pair(
            stringResource(R.string.didit_bank_no_match_no_identity_title),
            stringResource(R.string.didit_bank_no_match_no_identity_description)
        )
        kind == BankResultKind.LoginRefused -> {
            // The institution's name goes into the title only when it does not search in the
            // provider; otherwise, or with no institution, the generic title is used.
            val name = bank?.takeUnless { it.searchesInProvider }?.name
            val title = name?.let { stringResource(R.string.didit_bank_login_refused_title, it) }
                ?: stringResource(R.string.didit_bank_login_refused_title_generic)
            Pair(title, stringResource(R.string.didit_bank_login_refused_description))
        }
        failure == BankFailure.ACCOUNT_UNUSABLE -> Pair(
            stringResource(R.string.didit_bank_account_unusable_title),
            stringResource(R.string.didit_bank_account_unusable_description)
        )
        failure == BankFailure.CANCELLED -> if (typed) Pair(
            stringResource(R.string.didit_bank_cancelled_typed_title),
            stringResource(R.string.didit_bank_cancelled_typed_description)
        ) else Pair(stringResource(R.string.didit_bank_cancelled_title), stringResource(R.string.didit_bank_cancelled_description))
        // Without a config the timeout text falls back to 15 minutes.
        failure == BankFailure.TIMEOUT -> Pair(
            stringResource(R.string.didit_bank_timeout_title),
            stringResource(
                R.string.didit_bank_timeout_description,
                state.config?.connectionTimeoutMinutes ?: 15
            )
        )
        failure == BankFailure.UNAVAILABLE -> if (typed) Pair(
            stringResource(R.string.didit_bank_unavailable_typed_title),
            stringResource(R.string.didit_bank_unavailable_typed_description)
        ) else Pair(
            stringResource(R.string.didit_bank_unavailable_title, bank?.name ?: ""),
            stringResource(R.string.didit_bank_unavailable_description)
        )
        failure == BankFailure.INCORRECT_AMOUNTS -> {
            val title = stringResource(R.string.didit_bank_error_title)
            val attemptsLeft = state.microdeposits?.attemptsLeft
            // A known attemptsLeft count wins; microdeposits without a count give the plain
            // incorrect-amounts text, and no microdeposits at all give the statement text.
            val body = when {
                attemptsLeft != null -> stringResource(R.string.didit_bank_amounts_attempts, attemptsLeft)
                state.microdeposits != null -> stringResource(R.string.didit_bank_incorrect_amounts)
                else -> stringResource(R.string.didit_bank_statement_description)
            }
            Pair(title, body)
        }
        failure == BankFailure.UNABLE_TO_VERIFY -> Pair(
            stringResource(R.string.didit_bank_unable_to_verify_title),
            stringResource(R.string.didit_bank_unable_to_verify_description)
        )
        failure == BankFailure.ATTEMPTS_EXHAUSTED -> Pair(
            stringResource(R.string.didit_bank_attempts_exhausted_title),
            stringResource(R.string.didit_bank_attempts_exhausted_description)
        )
        failure == BankFailure.REVOKED -> Pair(
            stringResource(R.string.didit_bank_revoked_title),
            stringResource(R.string.didit_bank_revoked_description)
        )
        else -> Pair(stringResource(R.string.didit_bank_error_title), stringResource(R.string.didit_bank_error_description))
    }
    val emphasized = kind == BankResultKind.Failure(BankFailure.ACCOUNT_UNUSABLE)
    val tryAgain = stringResource(
        when {
            emphasized -> R.string.didit_bank_choose_another_account
            // Non-typed accounts offer another account after a no-match or no-identity outcome.
            !typed && (kind == BankResultKind.NoMatch || kind == BankResultKind.NoIdentity) -> R.string.didit_bank_try_another_account
            else -> R.string.didit_bank_try_again
        }
    )
    // The attempt counter only applies to no-match and typed unable-to-verify outcomes.
    val showsAttempts = kind == BankResultKind.NoMatch ||
        (typed && failure == BankFailure.UNABLE_TO_VERIFY)
    val attemptLine: String? = when {
        // A maxAttempts of zero or less hides the footer, even for outcomes that show attempts.
        !showsAttempts || state.maxAttempts <= 0 -> null
        // With attemptsUsed 2 and maxAttempts 3 the footer reads as attempt 2 of 3.
        canRetry -> stringResource(R.string.didit_bank_attempt, state.attemptsUsed, state.maxAttempts)
        // With no retry offered, a typed account that has used all its attempts shows the
        // exhausted title as the footer instead.
        typed && state.attemptsUsed >= state.maxAttempts -> stringResource(R.string.didit_bank_attempts_exhausted_title)
        else -> null
    }
    val continueBtn = continueButton(state, actions)
    val retryBtn = BankButton(tryAgain, primary = true, onClick = actions::retrySameBank)
    // The second argument sits where the retry button passes primary, so this button is primary
    // only when retrying the same bank is not offered.
    val pickerBtn = BankButton(
        stringResource(R.string.didit_bank_choose_another_bank),
        !connect.retrySameBank,
        onClick = actions::goToPicker
    )
    val fallbackBtns = outcomeFallbackButtons(state, actions, canRetry, connect.listsFallbacks)
    val continueWithout = continueWithoutBankButton(state, actions)
    // Button order is continue, retry, picker, fallbacks, then continue-without-bank; each
    // optional one appears only when its resultActions flag allows it.
    val buttons = listOfNotNull(
        continueBtn,
        retryBtn.takeIf { connect.retrySameBank },
        pickerBtn.takeIf { connect.chooseAnotherBank },
    ) + fallbackBtns + listOfNotNull(continueWithout.takeIf { connect.continuesWithoutBank })
    scope.BankCenterScreen(
        title = headline,
        description = body,
        null,
        buttons = buttons,
        footerText = attemptLine
    ) {
        // The check mark and OK tone are tied to the same connected flag as the headline, so the
        // icon and text always agree.
        VfMark(
            res = if (connected) R.drawable.didit_ic_vf_check else R.drawable.didit_ic_vf_landmark,
            tone = if (connected) FlowMarkTone.OK else FlowMarkTone.REVIEW,
            wrap = 56.dp, glyph = 26.dp
        )
    }
}
