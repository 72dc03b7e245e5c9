package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.ui.BankButton
import me.didit.sdk.features.bank.ui.BankColumnScreen
import me.didit.sdk.features.bank.ui.BankRow
import me.didit.sdk.features.bank.ui.BankTextNote
import me.didit.sdk.ui.components.VfNote
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

// The consent screen lays out the consent checkbox, the consent blocks, the regulated party line
// and any action error, and wires the approve and decline buttons to the coordinator.
@Composable
internal fun ColumnScope.ConsentScreen(state: BankLinkUiState, actions: BankLinkCoordinator) {
    val appName = appName(state)
    // Continue needs both a checked box and canApprove, while decline is blocked only while busy.
    // respectSystemFontScale turns true only at a font scale of 1.3 or more, so 1.0 or 1.15 gives
    // false.
    BankColumnScreen(
        title = stringResource(R.string.didit_bank_link_consent_title),
        subtitle = stringResource(R.string.didit_bank_link_consent_lede),
        icon = null,
        actions = listOfNotNull(
            BankButton(
                label = stringResource(R.string.didit_bank_link_consent_continue),
                primary = true,
                isLoading = state.isBusy,
                enabled = state.consentChecked && state.canApprove,
                onClick = { actions.acceptConsent(true) },
            ),
            BankButton(
                label = stringResource(R.string.didit_bank_link_consent_decline),
                primary = false,
                enabled = !state.isBusy,
                onClick = { actions.acceptConsent(false) },
            ),
            if (state.isContractV2) {
                BankButton(
                    label = stringResource(R.string.didit_bank_choose_another_bank),
                    primary = false,
                    enabled = !state.isBusy,
                    onClick = actions::chooseAnotherBankFromReview,
                )
            } else {
                // listOfNotNull drops this null, so the choose-another-bank button appears only
                // when isContractV2 is true, always after continue and decline.
                null
            },
        ),
        footer = {
            Column(
                modifier = Modifier
                    .padding(horizontal = 24.dp, vertical = 12.dp)
                    .fillMaxWidth()
                    .toggleable(
                        value = state.consentChecked,
                        enabled = !state.isBusy,
                        role = Role.Checkbox,
                        onValueChange = actions::updateConsent,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The whole row toggles consent, so the checkbox itself takes no clicks.
                Checkbox(
                    checked = state.consentChecked,
                    onCheckedChange = null,
                    enabled = !state.isBusy,
                )
                // The agree text puts the resolved appName into its format string.
                Text(
                    text = stringResource(R.string.didit_bank_link_consent_agree, appName),
                    modifier = Modifier.padding(top = 6.dp),
                    style = FlowType.small,
                    color = ThemeManager.primary,
                )
            }
        },
        respectSystemFontScale = LocalDensity.current.fontScale >= 1.3f,
    ) {
        // With no consent or null blocks, no rows are drawn. The leading initial is the first
        // character of the title, and a null or empty title gives an empty initial.
        state.consent?.blocks.orEmpty().forEach { block ->
            BankRow(
                title = block.title.orEmpty(),
                leading = {
                    Text(
                        text = block.title.orEmpty().take(1),
                        style = FlowType.small,
                        color = ThemeManager.primary,
                    )
                },
                subtitle = block.body.orEmpty(),
                verticalPadding = 14.dp,
            )
        }
        // A null or blank regulated party line shows no note.
        state.consent?.regulatedPartyLine?.takeIf { it.isNotBlank() }?.let { regulatedPartyLine ->
            VfNote(
                message = regulatedPartyLine,
                modifier = Modifier.padding(top = 18.dp),
            )
        }
        // The error note shows only when actionErrorText returns a value, and it always sits below
        // the blocks and the regulated party line.
        actionErrorText(state)?.let { error -> BankTextNote(message = error, topPadding = 16.dp) }
    }
}
