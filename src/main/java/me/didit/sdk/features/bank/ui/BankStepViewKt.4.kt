package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.bank.BankFailure
import me.didit.sdk.features.bank.BankResultKind
import me.didit.sdk.features.bank.BankState
import me.didit.sdk.ui.components.StateScene

/**
 * Offers statement and microdeposits, in that order, so the highlight at index 0 goes to statement
 * when both pass. A method is offered only if it is in availableFallbacks and either
 * prominentStatement is set or it is statement on a NoIdentity result. The method already in use
 * is dropped when the primary action retries the same bank.
 */
@Composable
private fun outcomeFallbackButtons(
    state: BankState,
    actions: BankActions,
    hasPrimary: Boolean,
    prominentStatement: Boolean,
): List<BankButton> =
    listOf("statement", "microdeposits")
        .filter {
            (it in state.availableFallbacks &&
                (prominentStatement || (it == "statement" && state.resultKind == BankResultKind.NoIdentity))) &&
                !(state.resultActions.retrySameBank && it == state.fallbackMethod)
        }
        .mapIndexed { index, method ->
            // Only the first offered fallback is highlighted, and only when there is no primary action.
            val highlighted = !hasPrimary && index == 0
            // Only two methods reach here, so anything other than "statement" gets the deposits
            // label.
            BankButton(
                title = stringResource(
                    if (method == "statement") R.string.didit_bank_statement_title else R.string.didit_bank_deposits_label,
                ),
                highlighted = highlighted,
            ) {
                actions.openFallback(method)
            }
        }

@Composable
private fun ColumnScope.NoRouteScreen(
    state: BankState,
    actions: BankActions,
) {
    // A missing country is passed as an empty string rather than null.
    val country = CountryUtils.getCountryName(state.fallbackCountry.orEmpty())
    BankColumnScreen(
        title = stringResource(R.string.didit_bank_no_route_title, country),
        body = stringResource(R.string.didit_bank_no_route_description),
        note = BankNote(
            appName()?.let { stringResource(R.string.didit_bank_no_route_note, it) }
                ?: stringResource(R.string.didit_bank_no_route_note_generic),
        ),
        buttons = listOf(continueWithoutBankButton(state, actions)),
        footer = {
            if (state.availableFallbacks.isNotEmpty()) {
                // The label is shown only when at least one fallback row can follow it.
                BankSectionLabel(stringResource(R.string.didit_bank_unsupported_other_ways_label))
                FallbackRows(state, actions)
            }
            if (state.canChangeCountry) {
                // Disabled while a skip is in progress so the user cannot leave mid-skip.
                BankLink(
                    text = stringResource(R.string.didit_bank_no_route_change_country),
                    enabled = !state.isSkipping,
                    onClick = actions::goBackToCountrySelection,
                )
            }
        },
    )
}

@Composable
private fun ColumnScope.OtherWaysScreen(
    state: BankState,
    actions: BankActions,
) {
    BankColumnScreen(
        title = stringResource(R.string.didit_bank_other_ways_title),
        body = stringResource(R.string.didit_bank_other_ways_description),
        note = sessionOpenNote(),
        buttons = listOf(continueWithoutBankButton(state, actions)),
        footer = {
            val hasWays = state.canOpenAccountLookup || state.availableFallbacks.isNotEmpty()
            if (hasWays) {
                // The label is guarded by hasWays so it never appears above an empty list.
                BankSectionLabel(stringResource(R.string.didit_bank_unsupported_other_ways_label))
                AccountLookupRow(state, actions)
                FallbackRows(state, actions)
            }
        },
    )
}

@Composable
private fun ColumnScope.ContinuedScreen(actions: BankActions) {
    BankCenterScreen(
        title = stringResource(R.string.didit_bank_continued_title),
        body = appName()?.let {
            stringResource(R.string.didit_bank_continued_description, it)
        } ?: stringResource(R.string.didit_bank_continued_description_generic),
        null,
        buttons = listOf(
            BankButton(stringResource(R.string.didit_common_continue), highlighted = true, onClick = actions::continueAfterResult),
        ),
        art = {},
    )
}

/**
 * Failure values are matched by equality, so a Failure with any other BankFailure falls through to
 * ERROR.
 */
internal fun bankOutcomeScene(
    kind: BankResultKind,
): StateScene =
    when (kind) {
        BankResultKind.NoMatch -> StateScene.BANK_NAME_MISMATCH
        BankResultKind.NoIdentity -> StateScene.BANK_NO_HOLDER
        BankResultKind.Failure(BankFailure.ACCOUNT_UNUSABLE),
        BankResultKind.Failure(BankFailure.UNABLE_TO_VERIFY),
        -> StateScene.BANK_ACCOUNT_CLOSED

        BankResultKind.Failure(BankFailure.CANCELLED),
        BankResultKind.LoginRefused,
        -> StateScene.BANK_CANCELLED

        else -> StateScene.ERROR
    }

/**
 * Returns null when the result does not allow continuing, so no Continue button is built.
 */
@Composable
private fun continueButton(
    state: BankState,
    actions: BankActions,
): BankButton? =
    if (state.resultActions.canContinue) {
        BankButton(stringResource(R.string.didit_common_continue), highlighted = true, onClick = actions::continueAfterResult)
    } else {
        null
    }

/**
 * Never highlighted; shows a loading state while the skip is running.
 */
@Composable
private fun continueWithoutBankButton(
    state: BankState,
    actions: BankActions,
): BankButton =
    BankButton(
        title = stringResource(R.string.didit_bank_continue_without_bank),
        highlighted = false,
        isLoading = state.isSkipping,
        onClick = actions::skip,
    )
