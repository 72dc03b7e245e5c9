package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.bank.link.BankLinkAccess
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.ui.BankButton
import me.didit.sdk.features.bank.ui.BankColumnScreen
import me.didit.sdk.features.bank.ui.BankListSpinner
import me.didit.sdk.features.bank.ui.BankSearchField
import me.didit.sdk.features.bank.ui.BankSectionLabel
import me.didit.sdk.features.bank.ui.BankTextNote
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

// Picker screen: either the country chooser or the searchable bank list with its
// recovery notice, loading, error and empty states, footer and action error note.
@Composable
internal fun PickerScreen(
    scope: ColumnScope,
    state: BankLinkUiState,
    coordinator: BankLinkCoordinator,
) {
    if (state.isChoosingCountry) {
        CountryChooserScreen(scope, state, coordinator)
        return
    }
    val banks = state.visibleInstitutions
    val hasQuery = state.query.isNotBlank()
    val recoverable = state.recoverableFailure
    val recoverableBank = recoverable?.bank
    val oneTimeOnly = state.effectiveAccess == BankLinkAccess.ONGOING
    val title = stringResource(R.string.didit_bank_picker_title)
    val footerActions =
        if (recoverableBank == null) {
            emptyList()
        } else {
            val tryAgain = stringResource(R.string.didit_bank_try_again)
            // "Try again" is disabled while busy, or when the failed bank is marked ineligible, so
            // it cannot be re-chosen.
            val finishDisabled =
                state.isBusy || state.ineligibleBankIds.contains(recoverableBank.id)
            listOf(
                BankButton(
                    label = tryAgain,
                    isPrimary = true,
                    enabled = !finishDisabled,
                ) { coordinator.chooseBank(recoverableBank) },
            )
        }
    // Footer buttons stack at 1.3x font scale or above, where side-by-side labels would not fit.
    val stacksButtons = LocalDensity.current.fontScale >= 1.3f
    BankColumnScreen(
        scope = scope,
        title = title,
        stacksButtons = stacksButtons,
        buttons = footerActions,
    ) {
        state.shownCountry?.let { country ->
            val link = state.link
            val chooseCountry =
                if (state.knownCountries.size > 1 && link?.institution == null) {
                    coordinator::openCountryChooser
                } else {
                    null
                }
            CountryRow(country, onClick = chooseCountry)
        }
        val query = state.query
        val placeholder = stringResource(R.string.didit_bank_picker_search_placeholder)
        BankSearchField(query, placeholder, coordinator::updateQuery)
        recoverable?.let { RecoveryNotice(it) }

        when {
            // The spinner shows only before the first successful load. A reload after that keeps
            // the current list on screen.
            state.isLoadingInstitutions && !state.hasLoadedInstitutions -> BankListSpinner()

            // The error note is hidden while a retry runs, so the unavailable branch can show its
            // spinner instead.
            state.institutionsFailed && !state.isRetryingInstitutions -> {
                BankTextNote(
                    text = stringResource(R.string.didit_bank_picker_load_error),
                    onClick = coordinator::retryInstitutions,
                )
            }

            // An empty page that still has a cursor or a paging error shows the paging footer, so
            // the user can load more or retry instead of seeing an "empty" message.
            banks.isEmpty() && (state.nextCursor != null || state.moreError != null) ->
                MoreBanksFooter(state, coordinator)

            banks.isEmpty() && hasQuery -> {
                Text(
                    stringResource(R.string.didit_bank_picker_empty),
                    color = ThemeManager.surface1,
                    style = FlowType.small,
                    modifier = Modifier.padding(top = 18.dp),
                )
            }

            banks.isEmpty() -> {
                Column(Modifier.padding(top = 18.dp), verticalArrangement = Arrangement.Top) {
                    Text(
                        stringResource(R.string.didit_bank_link_picker_unavailable),
                        color = ThemeManager.primary,
                        style = FlowType.small,
                    )
                    // The spinner replaces the retry link while retrying, so it cannot be tapped
                    // again.
                    if (state.isRetryingInstitutions) {
                        BankListSpinner()
                    } else {
                        BankTextNote(
                            text = stringResource(R.string.didit_bank_try_again),
                            topDp = 10.dp,
                            onClick = coordinator::retryInstitutions,
                        )
                    }
                }
            }

            else -> {
                BankSectionLabel(bankCountLine(state, banks.size), topDp = 18.dp)
                // The requester is remembered across recompositions. It is attached only to the
                // row whose id matches newBanks.firstId, so focus can move to the first newly
                // loaded bank.
                val firstNewFocusRequester = remember { FocusRequester() }
                NewBanksEffect(state.newBanks, firstNewFocusRequester)
                banks.forEach { bank ->
                    InstitutionRow(
                        bank = bank,
                        state = state,
                        oneTimeOnly = oneTimeOnly,
                        modifier =
                            if (bank.id == state.newBanks?.firstId) {
                                Modifier.focusRequester(firstNewFocusRequester)
                            } else {
                                Modifier
                            },
                    ) { coordinator.chooseBank(institutionRef(bank)) }
                }
                MoreBanksFooter(state, coordinator)
            }
        }

        // The busy spinner and action error appear below every list state.
        if (state.isBusy) BankListSpinner()
        actionErrorText(state)?.let { BankTextNote(it, topDp = 16.dp) }
    }
}
