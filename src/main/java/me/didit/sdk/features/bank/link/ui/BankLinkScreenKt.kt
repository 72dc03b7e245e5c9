/*
 * Renders the bank-link picker in Compose from a BankLinkUiState snapshot and sends every user
 * action back through BankLinkCoordinator. PickerScreen hands off to the country chooser while
 * state.isChoosingCountry is set. Otherwise it shows a country row, a search field, an optional
 * recovery notice and exactly one of several list states chosen in a fixed order. When the
 * recoverable failure names a bank, both screens offer a "try again" button for that bank. Country
 * names come from the configuration locale, with CountryUtils as the fallback.
 */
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
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.bank.link.BankLinkAccess
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkRecoverableFailure
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.sortedByCountryName
import me.didit.sdk.features.bank.ui.BankButton
import me.didit.sdk.features.bank.ui.BankColumnScreen
import me.didit.sdk.features.bank.ui.BankListSpinner
import me.didit.sdk.features.bank.ui.BankRow
import me.didit.sdk.features.bank.ui.BankSearchField
import me.didit.sdk.features.bank.ui.BankSectionLabel
import me.didit.sdk.features.bank.ui.BankTextNote
import me.didit.sdk.ui.components.RemoteFlagView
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
    // The chooser replaces the whole picker, and the early return keeps the bank list from also
    // composing beneath it.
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
            // The retry button stays visible but is disabled while an action is in flight or while
            // the failed bank's id is in ineligibleBankIds.
            val finishDisabled =
                state.isBusy || state.ineligibleBankIds.contains(recoverableBank.id)
            listOf(
                BankButton(
                    text = tryAgain,
                    primary = true,
                    enabled = !finishDisabled,
                ) { coordinator.chooseBank(recoverableBank) },
            )
        }
    // At a font scale of 1.3 or more, footerInColumn places the buttons inside the column rather
    // than in the footer. For example, 1.3 qualifies and 1.25 does not.
    val stacksButtons = LocalDensity.current.fontScale >= 1.3f
    scope.BankColumnScreen(
        title = title,
        subtitle = null,
        note = null,
        footerInColumn = stacksButtons,
        buttons = footerActions,
    ) {
        state.shownCountry?.let { country ->
            val link = state.link
            val chooseCountry =
                if (state.knownCountries.size > 1 && link?.institution == null) {
                    coordinator::changeCountry
                } else {
                    null
                }
            CountryRow(country, onChange = chooseCountry)
        }
        val query = state.query
        val placeholder = stringResource(R.string.didit_bank_picker_search_placeholder)
        BankSearchField(query, placeholder, coordinator::search)
        recoverable?.let { RecoveryNotice(it) }

        when {
            // The first matching branch wins. The spinner covers only the initial load, so once
            // hasLoadedInstitutions is true a reload keeps showing the existing list.
            state.isLoadingInstitutions && !state.hasLoadedInstitutions -> BankListSpinner()

            // While a retry is running, this branch is skipped and evaluation falls through to the
            // empty-list cases below.
            state.institutionsFailed && !state.isRetryingInstitutions -> {
                BankTextNote(
                    text = stringResource(R.string.didit_bank_picker_load_error),
                    onClick = coordinator::retryInstitutions,
                )
            }

            // When the filtered list is empty but more pages exist or a page failed, only the
            // footer is shown so the user can still load more or retry.
            banks.isEmpty() && (state.nextCursor != null || state.moreError != null) ->
                MoreBanksFooter(state, coordinator)

            // This case is reached only when nothing more can be fetched, so an empty result with
            // a query means no match.
            banks.isEmpty() && hasQuery -> {
                Text(
                    stringResource(R.string.didit_bank_picker_empty),
                    color = ThemeManager.surface1,
                    style = FlowType.small,
                    modifier = Modifier.padding(top = 18.dp),
                )
            }

            // With no query and no further pages, the list is genuinely empty: show the
            // unavailable text plus a retry link, or a spinner while retrying.
            banks.isEmpty() -> {
                Column(Modifier.padding(top = 18.dp), verticalArrangement = Arrangement.Top) {
                    Text(
                        stringResource(R.string.didit_bank_link_picker_unavailable),
                        color = ThemeManager.primary,
                        style = FlowType.small,
                    )
                    if (state.isRetryingInstitutions) {
                        BankListSpinner()
                    } else {
                        BankTextNote(
                            text = stringResource(R.string.didit_bank_try_again),
                            topPadding = 10.dp,
                            onClick = coordinator::retryInstitutions,
                        )
                    }
                }
            }

            else -> {
                BankSectionLabel(bankCountLine(state, banks.size), topPadding = 18.dp)
                // remember keeps one FocusRequester across recompositions, so NewBanksEffect and
                // the first new bank's modifier share the same instance.
                val firstNewFocusRequester = remember { FocusRequester() }
                NewBanksEffect(state.newBanks, firstNewFocusRequester)
                banks.forEach { bank ->
                    InstitutionRow(
                        bank = bank,
                        state = state,
                        showOneTimeOnly = oneTimeOnly,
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

        // These two notes render below whichever list branch ran above.
        if (state.isBusy) BankListSpinner()
        actionErrorText(state)?.let { BankTextNote(it, topPadding = 16.dp) }
    }
}

@Composable
private fun bankCountLine(state: BankLinkUiState, visibleCount: Int): String {
    val total = state.institutionsTotal
    // A server total takes precedence over the loaded count. With total 42 and 20 rows visible,
    // the count reads 42. Without a total but with a nextCursor, the "more" plural is used with
    // the visible count, here 20. Otherwise the visible count is used with the plain plural.
    return when {
        total != null -> pluralStringResource(
            R.plurals.didit_bank_link_picker_banks_count, total, total,
        )
        state.nextCursor != null -> pluralStringResource(
            R.plurals.didit_bank_link_picker_banks_count_more, visibleCount, visibleCount,
        )
        else -> pluralStringResource(
            R.plurals.didit_bank_link_picker_banks_count, visibleCount, visibleCount,
        )
    }
}

/** Localized name for an ISO alpha-3 country code, falling back to [CountryUtils.getCountryName]. */
@Composable
private fun countryName(iso3: String): String {
    val locale = LocalConfiguration.current.locales[0]
    val iso2 = CountryUtils.alpha3ToAlpha2(iso3)
    // Locale needs a two-letter country code, hence the alpha-3 to alpha-2 conversion. A blank
    // display name, or a code with no alpha-2 mapping, falls back to CountryUtils.
    return if (iso2 != null) {
        Locale("", iso2).getDisplayCountry(locale).takeIf { it.isNotBlank() }
            ?: CountryUtils.getCountryName(iso3)
    } else {
        CountryUtils.getCountryName(iso3)
    }
}

@Composable
private fun CountryRow(
    iso3: String,
    onChange: (() -> Unit)?,
) {
    // With a null onChange the row has no trailing text and no click action, making it
    // display-only.
    BankRow(
        title = countryName(iso3),
        leading = {
            RemoteFlagView(
                iso3.lowercase(Locale.ROOT),
                21.dp,
                modifier = Modifier.clearAndSetSemantics { },
            )
        },
        subtitle = stringResource(R.string.didit_bank_link_picker_country_hint),
        trailingText = if (onChange != null) stringResource(R.string.didit_bank_link_picker_change_country) else null,
        onClick = onChange,
    )
}

/**
 * Country chooser. When the last bank failed recoverably, it shows the recovery notice and,
 * if the failure names a bank, a button to try that bank again.
 */
@Composable
private fun CountryChooserScreen(
    scope: ColumnScope,
    state: BankLinkUiState,
    actions: BankLinkCoordinator,
) {
    val locale = LocalConfiguration.current.locales[0]
    // Pairs of code and localized name are sorted by name for the current locale, with the
    // selected country passed in as the pinned entry.
    val named = sortedByCountryName(
        state.knownCountries.map { it to countryName(it) },
        locale = locale,
        pinned = { it.first == state.country },
        name = { it.second },
    )
    val recoverable = state.recoverableFailure
    val retryButton = recoverable?.bank?.let { bank ->
        val callback = remember(actions, bank) { { actions.chooseBank(bank) } }
        BankButton(
            text = stringResource(R.string.didit_bank_try_again),
            primary = true,
            enabled = !state.isBusy && bank.id !in state.ineligibleBankIds,
            onClick = callback,
        )
    }
    scope.BankColumnScreen(
        title = stringResource(R.string.didit_bank_picker_title),
        subtitle = null,
        note = null,
        buttons = listOfNotNull(retryButton),
        footerInColumn = LocalDensity.current.fontScale >= 1.3f,
    ) {
        if (recoverable != null) {
            RecoveryNotice(recoverable)
        }

        BankSectionLabel(text = stringResource(R.string.didit_bank_link_picker_country_choose), 18.dp)
        named.forEach { (iso3, name) ->
            val onPick = remember(actions, iso3) { { actions.chooseCountry(iso3) } }
            BankRow(
                title = name,
                leading = {
                    RemoteFlagView(
                        iso3.lowercase(Locale.ROOT),
                        21.dp,
                        modifier = Modifier.clearAndSetSemantics { },
                    )
                },
                showChevron = true,
                onClick = onPick,
            )
        }
    }
}

/** Notice shown above the country list after a recoverable bank failure. */
@Composable
private fun RecoveryNotice(failure: BankLinkRecoverableFailure) {
    // A blank name counts as absent, so the generic wording is used; a non-blank name is passed
    // through isolated before it is inserted.
    val name = failure.bank?.name?.takeIf { it.isNotBlank() }?.let { isolated(it) }
    // Four variants arise from the cancelled flag crossed with whether a bank name is available.
    val line = when {
        failure.cancelled && name != null ->
            stringResource(R.string.didit_bank_link_picker_notice_cancelled, name)
        failure.cancelled ->
            stringResource(R.string.didit_bank_link_picker_notice_cancelled_generic)
        name != null ->
            stringResource(R.string.didit_bank_link_picker_notice_unavailable, name)
        else ->
            stringResource(R.string.didit_bank_link_picker_notice_unavailable_generic)
    }
    // The "choose another" sentence is appended after a single space to every variant.
    val text = line + " " + stringResource(R.string.didit_bank_link_picker_notice_choose_another)
    BankTextNote(text = text, 10.dp)
}
