package me.didit.sdk.features.bank.link

/**
 * Removes every listed id, then adds back the listed ids that are not selectable. Ids of unlisted
 * institutions are kept. Example: {a, b, c} with a listed as selectable and b listed as not
 * selectable gives {c, b}. A null list leaves the set unchanged, and entries without an id are
 * ignored.
 */
internal fun Set<String>.withListed(listed: List<LinkInstitution>?): Set<String> =
    this - (listed ?: emptyList()).mapNotNull { it.id }.toSet() +
        (listed ?: emptyList()).filterNot { it.isSelectable }.mapNotNull { it.id }

/**
 * The single screen rule for [ui]: which full-page state to show, or [BankLinkScreen.LOADING]
 * while the inputs to decide aren't in yet.
 */
internal fun screenOf(ui: BankLinkUiState): BankLinkScreen {
    val screen = connectScreenOf(ui)
    return if (screen == BankLinkScreen.PICKER && ui.link?.modeValue == BankLinkMode.RENEW) {
        // A renew link never reaches the bank picker: renewal is unavailable there.
        BankLinkScreen.RENEW_UNAVAILABLE
    } else {
        screen
    }
}

/**
 * The checks run in priority order. The terminal flags come before the link and state checks, so
 * those pages can show before any session data has loaded.
 */
private fun connectScreenOf(ui: BankLinkUiState): BankLinkScreen {
    // Terminal page states outrank everything.
    if (ui.isNotFound) return BankLinkScreen.NOT_FOUND
    if (ui.isSessionLost) return BankLinkScreen.SESSION_LOST
    if (ui.isEnded) return BankLinkScreen.ENDED
    // A redeem that can be retried shows the ended page.
    if (ui.canRetryRedeem) return BankLinkScreen.ENDED
    val link = ui.link ?: return BankLinkScreen.LOADING
    val state = ui.state ?: return BankLinkScreen.LOADING
    val renew = link.modeValue == BankLinkMode.RENEW
    // Manage-mode links aren't handled here.
    if (link.modeValue == BankLinkMode.MANAGE) return BankLinkScreen.RENEW_UNAVAILABLE
    return when (state.statusValue) {
        // COMPLETED is matched before the isFinal check. This lets a completed link still show
        // progress or its receipt instead of falling to the ended page.
        LinkStatus.COMPLETED -> when {
            // Import still running: keep the progress screen.
            state.stepValue == BankLinkStep.COLLECTING ->
                if (ui.isFinishingInBackground) BankLinkScreen.FINISHING else BankLinkScreen.COLLECTING
            // The link completed but its first sync failed: the ended page.
            firstSyncFailed(state) -> BankLinkScreen.ENDED
            // Completed link, bank or renew mode: success receipt.
            else -> receiptOf(renew)
        }
        else -> when {
            // Final statuses show the ended page, whichever step it rests on.
            state.statusValue.isFinal -> BankLinkScreen.ENDED
            else -> when (state.stepValue) {
                BankLinkStep.CONSENT ->
                    if (ui.entrySeen) BankLinkScreen.CONSENT else BankLinkScreen.ENTRY
                // A v2 session shows the entry agreement until it has been seen.
                BankLinkStep.REVIEW ->
                    if (ui.isContractV2 && !ui.entrySeen) BankLinkScreen.ENTRY
                    // Choosing another bank returns to the picker; without approval the page
                    // waits, or falls back to the picker after a failed consent.
                    else when {
                        ui.isChoosingAnotherBank -> BankLinkScreen.PICKER
                        !ui.canApprove ->
                            if (ui.reviewConsentFailed) BankLinkScreen.PICKER else BankLinkScreen.LOADING
                        else -> BankLinkScreen.REVIEW
                    }
                // A refused bank start is recoverable on the picker (pick another bank).
                BankLinkStep.BANK_START ->
                    if (ui.startRefusal != null) BankLinkScreen.PICKER else BankLinkScreen.BANK_HOP
                BankLinkStep.SEGMENT ->
                    if (ui.isContractV2 && !ui.entrySeen) BankLinkScreen.ENTRY else BankLinkScreen.SEGMENT
                BankLinkStep.INSTITUTION -> when {
                    // A pending recoverable failure skips the v2 entry page, so the failure stays
                    // on the picker where another bank can be chosen.
                    ui.isContractV2 && !ui.entrySeen && ui.recoverableFailure == null -> BankLinkScreen.ENTRY
                    // A preset bank goes straight to the bank hop unless its fetch failed
                    // or a recoverable failure is pending.
                    link.institution != null && !ui.presetBankFailed && ui.recoverableFailure == null ->
                        BankLinkScreen.BANK_HOP
                    else -> BankLinkScreen.PICKER
                }
                BankLinkStep.UNSUPPORTED -> when {
                    ui.isChoosingAnotherBank -> BankLinkScreen.PICKER
                    // A one-time attempt under review → the attempt confirmation.
                    ui.isReviewingOneTime -> BankLinkScreen.CONFIRM_ONE_TIME
                    else -> BankLinkScreen.UNSUPPORTED
                }
                BankLinkStep.EMAIL -> BankLinkScreen.EMAIL
                BankLinkStep.EMAIL_VERIFY -> BankLinkScreen.EMAIL_CODE
                BankLinkStep.BANK_HOP ->
                    // Stay on the bank hop while the bank sheet is open or not yet checked again.
                    if (ui.isBankSheetOpen || !ui.hasCheckedAgain) BankLinkScreen.BANK_HOP
                    // The bank screen came back. Another bank: back to the picker.
                    // The original bank: the returning page.
                    else if (ui.isChoosingAnotherBank) BankLinkScreen.PICKER
                    else BankLinkScreen.RETURNING
                BankLinkStep.ACCOUNTS -> BankLinkScreen.ACCOUNTS
                BankLinkStep.CONFIRM_REUSE -> BankLinkScreen.CONFIRM_REUSE
                BankLinkStep.CONFIRM_ONE_TIME_FALLBACK -> BankLinkScreen.CONFIRM_ONE_TIME
                BankLinkStep.COLLECTING ->
                    if (ui.isFinishingInBackground) BankLinkScreen.FINISHING else BankLinkScreen.COLLECTING
                // This follows the same rule as a COMPLETED status. A failed first sync takes the
                // ended page over the receipt.
                BankLinkStep.DONE ->
                    if (firstSyncFailed(state)) BankLinkScreen.ENDED else receiptOf(renew)
                BankLinkStep.ENDED -> BankLinkScreen.ENDED
                BankLinkStep.RENEW ->
                    if (renew) BankLinkScreen.RENEW_ENTRY else BankLinkScreen.RENEW_UNAVAILABLE
                BankLinkStep.RECONFIRM ->
                    if (renew) BankLinkScreen.RENEW_CONFIRM else BankLinkScreen.RENEW_UNAVAILABLE
                // An unrecognised step ends the flow instead of leaving it on the loading page.
                BankLinkStep.UNKNOWN -> BankLinkScreen.ENDED
            }
        }
    }
}

private fun receiptOf(isRenew: Boolean): BankLinkScreen =
    if (isRenew) BankLinkScreen.RENEW_SUCCESS else BankLinkScreen.SUCCESS

/**
 * The error code counts only alongside COMPLETED. The same code with any other status returns
 * false.
 */
internal fun firstSyncFailed(state: LinkSessionState): Boolean =
    state.statusValue == LinkStatus.COMPLETED && state.error?.code == "first_sync_failed"
