package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.bank.BankInstitution
import me.didit.sdk.features.bank.BankState
import me.didit.sdk.ui.components.VfList
import me.didit.sdk.ui.components.VfRow

@Composable
private fun Suggestions(state: BankState, actions: BankActions) {
    // Nothing is rendered until a country is chosen.
    val selectedCountry = state.country ?: return
    // The header is hidden only when nothing loads, nothing failed, the list is empty and the
    // country is fixed. Otherwise it gives the change action a place.
    if (state.isLoadingSuggestions || state.suggestionsFailed || state.suggestions.isNotEmpty() || state.canChangeCountry) {
        BankSectionLabel(
            text = stringResource(R.string.didit_bank_picker_popular_in, CountryUtils.getCountryName(selectedCountry)),
            horizontalPadding = 22.dp,
            actionLabel = stringResource(R.string.didit_bank_picker_change).takeIf { state.canChangeCountry },
            onAction = actions::openCountries,
        )
    }
    when {
        state.suggestionsFailed -> BankTextNote(stringResource(R.string.didit_bank_picker_load_error), onRetry = actions::loadSuggestions)
        // The spinner replaces the list only when there are no suggestions yet. Suggestions
        // already shown stay visible while a reload runs.
        state.suggestions.isEmpty() && state.isLoadingSuggestions -> BankListSpinner()
        else ->
            VfList(modifier = Modifier.padding(top = 10.dp)) {
                state.suggestions.forEach { institution -> row { InstitutionRow(state, institution, actions) } }
            }
    }
}

@Composable
private fun InstitutionRow(state: BankState, institution: BankInstitution, actions: BankActions) {
    // A disabled bank gets a null click handler and an "unavailable" subtitle.
    val enabled = state.canChoose(institution)
    VfRow(
        title = bankLabel(institution),
        subtitle = if (enabled) null else stringResource(R.string.didit_bank_picker_unavailable),
        modifier = Modifier.semantics(mergeDescendants = true) {},
        enabled = enabled,
        onClick = { actions.select(institution) }.takeIf { enabled },
        leading = { BankMark(bankLabel(institution), institution.logoUrl, 40.dp) },
    )
}

@Composable
private fun SearchResults(state: BankState, actions: BankActions) {
    val results = state.searchResults
    when {
        // Failure is checked first, so it wins over any stale results.
        state.searchFailed -> BankTextNote(stringResource(R.string.didit_bank_picker_load_error), horizontalPadding = 22.dp, onRetry = actions::retrySearch)
        // Null means no result has arrived yet, which is different from an empty result.
        results == null -> BankListSpinner()
        results.isEmpty() -> BankTextNote(stringResource(R.string.didit_bank_picker_empty), horizontalPadding = 22.dp)
        else -> {
            val count = results.size
            // Count is at least 1 here, so only the singular and plural strings are needed.
            BankSectionLabel(if (count == 1) stringResource(R.string.didit_bank_picker_found_one, count) else stringResource(R.string.didit_bank_picker_found_other, count), horizontalPadding = 22.dp)
            // While a new search runs, the previous results stay on screen at 60% opacity instead
            // of being replaced by a spinner.
            Column(Modifier.alpha(if (state.isSearching) .6f else 1f)) {
                results.forEachIndexed { index, institution ->
                    val enabled = state.canChoose(institution)
                    val label = bankLabel(institution)
                    BankRow(
                        title = label,
                        leading = { BankMark(label, institution.logoUrl) },
                        subtitle = CountryUtils.getCountryName(institution.country),
                        iso = institution.country,
                        badge = if (enabled) null else stringResource(R.string.didit_bank_picker_unavailable),
                        enabled = enabled,
                        clickable = enabled,
                        topPadding = if (index == 0) 10.dp else 6.dp,
                        showCountry = true,
                        onClick = { actions.select(institution) },
                    )
                }
            }
        }
    }
}
