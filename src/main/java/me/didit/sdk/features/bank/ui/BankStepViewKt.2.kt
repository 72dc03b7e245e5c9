package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.bank.BankScopes
import me.didit.sdk.features.bank.BankState
import me.didit.sdk.features.bank.sortedByCountryName
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.VfLabel
import me.didit.sdk.ui.components.VfNote

@Composable
private fun CountryScreen(scope: ColumnScope, state: BankState, actions: BankActions) {
    var query by remember { mutableStateOf("") }
    val locale = DiditSdk.sdkLocale
    // A country chosen through the ways step takes precedence over the base country for
    // highlighting and ordering.
    val active = state.waysCountry ?: state.country

    // The countries we can connect in, ordered for the active language; the active one leads.
    val countries = remember(state.config, active, locale) {
        val codes = state.config?.countries.orEmpty()
        // Codes that Country.from cannot resolve are dropped, and a missing config gives an empty
        // list.
        val resolved = codes.mapNotNull { Country.from(it) }
        // The predicate keeps the active country first; the rest are ordered by name for the SDK
        // locale.
        resolved.sortedByCountryName(locale, { country -> country.code == active }) { country -> country.name }
    }

    scope.BankColumnScreen(
        title = stringResource(R.string.didit_bank_country_title),
        description = stringResource(R.string.didit_bank_country_description),
        null,
        emptyList(),
    ) {
        BankSearchField(
            text = query,
            placeholder = stringResource(R.string.didit_bank_country_search_placeholder),
            onChange = { query = it },
        )
        // Surrounding spaces are trimmed so they do not change the matches.
        val matches = Country.search(query.trim(), from = countries)
        // The bank count comes from the matching countryDetails entry; with no entry the row has
        // no subtitle.
        matches.forEachIndexed { index, country ->
            val coveredBanks = state.config?.countryDetails
                ?.firstOrNull { it.country == country.code }
                ?.institutionCount
            BankRow(
                name = country.name,
                topPadding = if (index == 0) 16.dp else 6.dp,
                isLast = true,
                isSelected = country.code == active,
                leading = {
                    Text(
                        text = country.code,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .size(width = 40.dp, height = 30.dp)
                            .wrapContentHeight(Alignment.CenterVertically),
                    )
                },
                subtitle = coveredBanks?.let {
                    // Only a count of exactly 1 takes the singular string, so 0 uses the plural
                    // form.
                    stringResource(
                        if (it == 1) R.string.didit_bank_picker_found_one
                        else R.string.didit_bank_picker_found_other,
                        it,
                    )
                },
                onPressed = { actions.selectCountry(country.code) },
            )
        }
    }
}

@Composable
private fun ConsentScreen(scope: ColumnScope, state: BankState, actions: BankActions) {
    val bank = state.institution
    val name = bankLabel(bank)
    // A null institution counts as not collecting credentials.
    val credentials = bank?.collectsCredentials == true && bank.searchesInProvider.not()
    // The continue button names the bank only when searchesInProvider is false; a null bank or a
    // provider search shows the generic label.
    scope.BankColumnScreen(
        title = stringResource(R.string.didit_bank_consent_title),
        description =
            stringResource(
                if (credentials) R.string.didit_bank_consent_credential_description
                else R.string.didit_bank_consent_description
            ),
        null,
        listOf(
            BankButton(
                label =
                    if (bank?.searchesInProvider != false)
                        stringResource(R.string.didit_common_continue)
                    else stringResource(R.string.didit_bank_consent_continue, name),
                isPrimary = true,
                isProcessing = state.isStarting,
                onPressed = actions::continueToBank,
            )
        ),
        header = { BankMark(name = if (bank == null) "" else name, logoUrl = bank?.logoUrl, size = 64.dp) },
    ) {
        Column(modifier = Modifier.padding(top = 24.dp)) {
            VfLabel(text = stringResource(R.string.didit_bank_consent_approve_label))
            // Without config scopes, a default BankScopes() is shown.
            BankScopeRows(scopes = state.config?.scopes ?: BankScopes())
        }
        // The note follows the same credentials flag as the description.
        val note = passwordNote(credentials)
        VfNote(text = note.text, modifier = Modifier.padding(top = 24.dp), systemImage = note.icon)
    }
}
