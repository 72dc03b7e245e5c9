package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.bank.BankInstitution
import me.didit.sdk.features.bank.BankModel
import me.didit.sdk.features.bank.BankScopes
import me.didit.sdk.features.bank.BankState

// MARK: - Intro (also the account-lookup consent step)

@Composable
private fun ColumnScope.IntroScreen(state: BankState, actions: BankActions) {
    val appName = appName()
    val typedConsent = state.startsWithAccountCheck
    val details = state.config?.countryDetails.orEmpty()
    // This is true if any country detail allows credential login. With a missing config the list
    // is empty, so it is false.
    val hasCredentialLogin = details.any { it.credentialLogin }

    BankColumnScreen(
        title = stringResource(
            if (typedConsent) R.string.didit_bank_intro_typed_title else R.string.didit_bank_intro_title,
        ),
        description = stringResource(when {
            // Typed consent takes precedence, so its description wins even when credential login
            // is also available.
            typedConsent -> R.string.didit_bank_consent_typed_description
            hasCredentialLogin -> R.string.didit_bank_intro_credential_description
            else -> R.string.didit_bank_intro_description
        }),
        note = when {
            // The consent note describes what the check does.
            typedConsent -> BankNote(
                stringResource(R.string.didit_bank_intro_typed_note),
                R.drawable.didit_ic_bank_lock,
            )
            else -> passwordNote(hasCredentialLogin)
        },
        buttons = listOfNotNull(
            BankButton(
                stringResource(R.string.didit_common_continue),
                true,
                onClick = if (typedConsent) actions::openAccountLookup else actions::goToPicker,
            ),
            // Typed consent: offer "Continue without bank" only when skipping is allowed.
            if (typedConsent) {
                // A null config counts as skipping not allowed, so the button becomes null and
                // listOfNotNull drops it, leaving Continue as the only button.
                continueWithoutBankButton(state, actions).takeIf { state.config?.allowSkip == true }
            } else {
                BankButton(stringResource(R.string.didit_bank_intro_skip), false, onClick = actions::openOtherWays)
            },
        ),
    ) {
        BankSectionLabel(stringResource(R.string.didit_bank_intro_why_label))
        BankRow(
            title = stringResource(R.string.didit_bank_intro_why_title),
            icon = { Image(painterResource(R.drawable.didit_ic_bank_check_circle), contentDescription = null) },
            description = appName?.let {
                stringResource(R.string.didit_bank_intro_why_description, it)
            } ?: stringResource(R.string.didit_bank_intro_why_description_generic),
        )
        BankSectionLabel(stringResource(R.string.didit_bank_intro_share_label), 20.dp)
        val scopes = state.config?.scopes ?: BankScopes()
        // Typed consent shows only the ownership subset of the scopes. With no config, the default
        // BankScopes() is used so the section still renders.
        BankScopeRows(if (typedConsent) BankModel.ownershipScopes(scopes) else scopes)
    }
}

@Composable
private fun bankLabel(institution: BankInstitution?): String =
    if (institution?.searchesInProvider == true) {
        // The bank is chosen inside the provider, so there is no name to show yet.
        stringResource(R.string.didit_bank_picker_your_bank)
    } else {
        // A null institution yields an empty label rather than null.
        institution?.name.orEmpty()
    }

// MARK: - Picker

@Composable
private fun ColumnScope.PickerScreen(state: BankState, actions: BankActions) {
    val searching = state.isQueryActive

    BankColumnScreen(
        title = stringResource(R.string.didit_bank_picker_title),
        description = null,
        note = null,
        buttons = listOf(
            BankButton(stringResource(R.string.didit_bank_picker_not_listed), false, onClick = actions::openOtherWays),
        ),
    ) {
        if (state.canResumeDeposits) {
            BankRow(
                title = stringResource(R.string.didit_bank_amounts_title),
                icon = { Image(painterResource(R.drawable.didit_ic_bank_amounts), contentDescription = null) },
                description = BankModel.displayMask(state.microdeposits?.accountMask),
                showsChevron = true,
                onClick = { actions.openFallback("microdeposits") },
            )
        }

        BankSearchField(
            query = state.query,
            placeholder = stringResource(R.string.didit_bank_picker_search_placeholder),
            onQueryChange = actions::searchBanks,
        )

        // While a query is active, search results replace the suggestions and the account-lookup
        // row below is hidden, so only matches are listed.
        if (searching) SearchResults(state, actions) else Suggestions(state, actions)

        if (!searching) {
            AccountLookupRow(state, actions, topPadding = 14.dp)
        }
    }
}
