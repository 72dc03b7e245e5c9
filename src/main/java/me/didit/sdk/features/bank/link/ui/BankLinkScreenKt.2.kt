package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkRecoverableFailure
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.sortedByCountryName
import me.didit.sdk.features.bank.ui.BankButton
import me.didit.sdk.features.bank.ui.BankRow
import me.didit.sdk.features.bank.ui.BankColumnScreen
import me.didit.sdk.features.bank.ui.BankSectionLabel
import me.didit.sdk.features.bank.ui.BankTextNote
import me.didit.sdk.ui.components.RemoteFlagView
import java.util.Locale

@Composable
private fun bankCountLine(state: BankLinkUiState, visibleCount: Int): String {
    val total = state.institutionsTotal
    // An exact total wins. Otherwise a non-null cursor means more pages remain, so the "more"
    // plural counts only the banks loaded so far, e.g. "40+".
    return when {
        total != null -> pluralStringResource(
            R.plurals.didit_bank_link_picker_banks_count, total, total,
        )
        // With no cursor, every bank is already loaded, so the visible count is the full count.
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
    return if (iso2 != null) {
        // A blank display name means the runtime has no name for this code, so fall back as for an
        // unknown alpha-3 code.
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
    BankRow(
        name = countryName(iso3),
        logo = {
            RemoteFlagView(
                iso3.lowercase(Locale.ROOT),
                21.dp,
                modifier = Modifier.clearAndSetSemantics { },
            )
        },
        secondaryText = stringResource(R.string.didit_bank_link_picker_country_hint),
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
    // Names are resolved before sorting so that sorting uses the localized text. The current
    // country is passed as pinned.
    val named = state.knownCountries
        .map { it to countryName(it) }
        .sortedByCountryName(
            locale = locale,
            isPinned = { it.first == state.country },
            nameOf = { it.second },
        )
    val recoverable = state.recoverableFailure
    val retryButton = recoverable?.bank?.let { bank ->
        val callback = remember(actions, bank) { { actions.chooseBank(bank) } }
        BankButton(
            label = stringResource(R.string.didit_bank_try_again),
            isPrimary = true,
            enabled = !state.isBusy && bank.id !in state.ineligibleBankIds,
            onClick = callback,
        )
    }
    scope.BankColumnScreen(
        title = stringResource(R.string.didit_bank_picker_title),
        buttons = listOfNotNull(retryButton),
        wrapContent = LocalDensity.current.fontScale >= 1.3f,
    ) {
        if (recoverable != null) {
            RecoveryNotice(recoverable)
        }

        BankSectionLabel(text = stringResource(R.string.didit_bank_link_picker_country_choose), 18.dp)
        named.forEach { (iso3, name) ->
            val onPick = remember(actions, iso3) { { actions.chooseCountry(iso3) } }
            BankRow(
                name = name,
                logo = {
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
    // A blank bank name counts as no name, which selects the generic wording.
    val name = failure.bank?.name?.takeIf { it.isNotBlank() }?.let { isolated(it) }
    val line = when {
        // Cancellation takes precedence over unavailability when choosing the message.
        failure.cancelled && name != null ->
            stringResource(R.string.didit_bank_link_picker_notice_cancelled, name)
        failure.cancelled ->
            stringResource(R.string.didit_bank_link_picker_notice_cancelled_generic)
        name != null ->
            stringResource(R.string.didit_bank_link_picker_notice_unavailable, name)
        else ->
            stringResource(R.string.didit_bank_link_picker_notice_unavailable_generic)
    }
    val text = line + " " + stringResource(R.string.didit_bank_link_picker_notice_choose_another)
    BankTextNote(text = text, 10.dp)
}
