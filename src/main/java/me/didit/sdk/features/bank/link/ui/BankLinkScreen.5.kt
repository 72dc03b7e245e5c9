package me.didit.sdk.features.bank.link.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.bank.link.BankLinkCoordinator
import me.didit.sdk.features.bank.link.BankLinkUiState
import me.didit.sdk.features.bank.link.NewBanks
import me.didit.sdk.features.bank.ui.BankTextNote
import me.didit.sdk.ui.components.SecondaryButton

@Composable
private fun MoreBanksFooter(state: BankLinkUiState, coordinator: BankLinkCoordinator) {
    val moreError = state.moreError != null
    // Remembered so the modifier and the effect share one requester across recompositions.
    val bringIntoView = remember { BringIntoViewRequester() }

    // Each fresh failure bumps the tick so the retry control comes back into the viewport.
    LaunchedEffect(state.moreErrorTick) {
        // A tick of 0 means no failure yet, so the first composition does not scroll.
        if (state.moreErrorTick > 0) bringIntoView.bringIntoView()
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .bringIntoViewRequester(bringIntoView),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (moreError) {
            // A polite live region announces the error when it appears without interrupting
            // current speech.
            Box(
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                contentAlignment = Alignment.TopStart,
            ) {
                BankTextNote(
                    text = stringResource(R.string.didit_bank_picker_load_error),
                )
            }
        }

        when {
            // More pages to load — or a retry after a failed page — show the action.
            state.nextCursor != null || moreError ->
                SecondaryButton(
                    text = stringResource(
                        when {
                            // Loading wins over the error label, so a retry in flight reads as
                            // loading and the button stays disabled.
                            state.isLoadingMore -> R.string.didit_bank_link_picker_loading_more
                            moreError -> R.string.didit_bank_try_again
                            else -> R.string.didit_bank_link_picker_show_more
                        }
                    ),
                    onClick = coordinator::retryOrLoadMore,
                    modifier = Modifier.padding(top = 14.dp),
                    enabled = !state.isLoadingMore,
                )

            // Everything is loaded and the user paged at least once: say so as a static note.
            state.hasLoadedMorePages ->
                BankTextNote(
                    text = stringResource(R.string.didit_bank_link_picker_end_of_list),
                )
        }
    }
}

// Announces a newly appended batch of banks through a separate polite live region and moves
// focus to the first newly loaded bank.
@Composable
private fun NewBanksEffect(banks: NewBanks?, requester: FocusRequester) {
    if (banks == null || banks.count == 0) return
    val count = banks.count
    // count is passed twice: once to pick the plural form, once as the format argument. With 3 new
    // banks the "other" form is used and shows 3.
    val baseAnnouncement = pluralStringResource(
        R.plurals.didit_bank_link_picker_more_loaded,
        count,
        count,
    )
    // Flip a zero-width char each serial so the content differs from the last batch's
    // (same count) and the live region is announced again.
    val announcement = if (banks.serial % 2 == 0) baseAnnouncement + "\u200B" else baseAnnouncement
    // Zero-size polite live region that carries the announcement.
    Box(
        modifier = Modifier
            .size(1.dp)
            .semantics(mergeDescendants = false) {
                liveRegion = LiveRegionMode.Polite
                // The box draws nothing, so the announcement lives only in the semantics.
                contentDescription = announcement
            },
    )
    // Move focus to the first newly loaded bank for each new batch.
    LaunchedEffect(banks.serial) {
        // requestFocus throws if the requester is not attached to a focusable node yet, for
        // example when the first new row has not been composed. Catching it leaves focus where it
        // was instead of crashing.
        runCatching { requester.requestFocus() }
    }
}
