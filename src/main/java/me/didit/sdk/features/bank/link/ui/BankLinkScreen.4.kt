package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.ui.BankButton
import me.didit.sdk.features.bank.ui.BankColumnScreen
import me.didit.sdk.features.bank.ui.BankNote
import me.didit.sdk.features.bank.ui.BankRow
import me.didit.sdk.features.bank.ui.BankTextNote
import me.didit.sdk.ui.components.VfLabel

// Segment choice screen: the title, the personal and business rows,
// the continue button and any action error.
@Composable
private fun SegmentScreen(scope: ColumnScope, state: BankLinkUiState, actions: BankLinkCoordinator) {
    // The lede names the bank only when bankName returns non-null; otherwise it names just the
    // app.
    val app = appName(state); val bank = bankName(state); val segment = state.segmentChoice
    // The continue action is remembered per segment and actions, so it always sends the current
    // choice; while no segment is chosen it does nothing, and the button gets false for segment !=
    // null.
    BankColumnScreen(
        scope,
        title = stringResource(R.string.didit_bank_link_segment_title),
        lede = if (bank != null) stringResource(R.string.didit_bank_link_segment_lede_bank, bank, app)
        else stringResource(R.string.didit_bank_link_segment_lede, app),
        note = BankNote(stringResource(R.string.didit_bank_link_segment_note)),
        buttons = listOf(
            BankButton(
                stringResource(R.string.didit_bank_link_segment_continue),
                true,
                state.isBusy,
                segment != null,
                action = remember(segment, actions) { { segment?.let { actions.chooseSegment(it) } } },
            )
        ),
    ) {
        VfLabel(text = stringResource(R.string.didit_bank_link_segment_legend), modifier = Modifier.padding(top = 18.dp))
        // Each row is selected only when segmentChoice equals the same literal it passes to
        // setSegment, so the two strings must stay identical.
        BankRow(
            title = stringResource(R.string.didit_bank_link_segment_personal),
            description = stringResource(R.string.didit_bank_link_segment_personal_desc),
            icon = { PhosphorWallet() },
            selected = segment == "personal",
            showChevron = true,
            onClick = remember(actions) { { actions.setSegment("personal") } },
        )
        BankRow(
            title = stringResource(R.string.didit_bank_link_segment_business),
            description = stringResource(R.string.didit_bank_link_segment_business_desc),
            icon = { PhosphorBuilding() },
            selected = segment == "business",
            showChevron = true,
            onClick = remember(actions) { { actions.setSegment("business") } },
        )
        // The error note appears only when actionErrorText returns non-null.
        actionErrorText(state)?.let { BankTextNote(it, topPadding = 16.dp) }
    }
}
