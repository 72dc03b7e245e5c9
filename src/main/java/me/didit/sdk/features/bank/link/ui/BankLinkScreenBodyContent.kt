/*
 * Draws the bank-link container content: a top bar with the close action and optional step
 * progress, then exactly one body screen chosen from the BankLinkScreen held in the UI state. The
 * coordinator is passed down to the screens that drive the flow forward. Each recomposition
 * re-reads the state to pick the body, so the top bar stays in place while the body below it
 * changes.
 */
package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkScreen
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.ui.BankLoadingScreen
import me.didit.sdk.ui.components.FlowTopBar

/**
 * Screen container content: the flow top bar followed by the body of the current bank-link screen.
 */
@Composable
internal fun ColumnScope.BankLinkScreenBodyContent(
    onClose: () -> Unit,
    progress: LinkProgress?,
    coordinator: BankLinkCoordinator,
    uiState: State<BankLinkUiState>,
) {
    // When progress is null, both step counts fall back to 0. The bar is then drawn with current 0
    // of total 0 rather than being left out.
    FlowTopBar(
        null,
        onClose,
        progress?.current ?: 0,
        progress?.total ?: 0,
        Modifier.padding(horizontal = 4.dp),
    )
    // Reading uiState.value here subscribes this composable to the state. Any coordinator update
    // that changes screen recomposes this function and swaps the body.
    when (uiState.value.screen) {
        BankLinkScreen.ENTRY -> EntryScreen(this, uiState.value, coordinator)
        // The review step reuses the consent screen.
        BankLinkScreen.CONSENT, BankLinkScreen.REVIEW -> ConsentScreen(uiState.value, coordinator)
        BankLinkScreen.SEGMENT -> SegmentScreen(this, uiState.value, coordinator)
        BankLinkScreen.PICKER -> PickerScreen(this, uiState.value, coordinator)
        BankLinkScreen.UNSUPPORTED -> UnsupportedScreen(uiState.value, coordinator)
        BankLinkScreen.EMAIL -> EmailScreen(uiState.value, coordinator)
        BankLinkScreen.EMAIL_CODE -> EmailCodeScreen(this, uiState.value, coordinator)
        // BANK_HOP and COLLECTING receive only the state, so those screens cannot call back into
        // the coordinator.
        BankLinkScreen.BANK_HOP -> BankHopScreen(this, uiState.value)
        BankLinkScreen.RETURNING -> ReturningScreen(this, uiState.value, coordinator)
        BankLinkScreen.ACCOUNTS -> AccountsScreen(this, uiState.value, coordinator)
        BankLinkScreen.CONFIRM_REUSE -> ConfirmReuseScreen(this, uiState.value, coordinator)
        BankLinkScreen.CONFIRM_ONE_TIME -> ConfirmOneTimeScreen(this, uiState.value, coordinator)
        BankLinkScreen.COLLECTING -> CollectingScreen(this, uiState.value)
        // FINISHING, RENEW_UNAVAILABLE, NOT_FOUND and SESSION_LOST close through the container's
        // onClose. SUCCESS and RENEW_SUCCESS instead pass coordinator::close directly.
        BankLinkScreen.FINISHING -> FinishingScreen(this, onClose)
        BankLinkScreen.SUCCESS -> SuccessScreen(this, uiState.value, coordinator::close)
        BankLinkScreen.ENDED -> EndedScreen(uiState.value, coordinator)
        BankLinkScreen.RENEW_ENTRY -> RenewEntryScreen(uiState.value, coordinator)
        BankLinkScreen.RENEW_CONFIRM -> RenewConfirmScreen(uiState.value, coordinator)
        BankLinkScreen.RENEW_SUCCESS -> RenewSuccessScreen(this, uiState.value, coordinator::close)
        BankLinkScreen.RENEW_UNAVAILABLE -> RenewUnavailableScreen(this, uiState.value, onClose)
        BankLinkScreen.LOADING -> BankLoadingScreen()
        BankLinkScreen.NOT_FOUND -> NotFoundScreen(this, onClose)
        BankLinkScreen.SESSION_LOST -> SessionLostScreen(this, uiState.value, onClose)
    }
}
