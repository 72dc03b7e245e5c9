/*
 * Turns bank-connection status answers into the next screen step and the actions offered with a
 * result, and formats bank data for display. stepAfter is the core: it reads a BankStatus's
 * nextAction, connectionStatus, ownershipResult and completion in a fixed order and returns one
 * BankStatusStep. releaseEndedNode and holdsAccountChoice classify answers, the latter by running
 * stepAfter with its default flags. actions and hidesMatch then decide which buttons and match
 * details a shown result carries. The remaining functions are stateless helpers for scope rows,
 * institution suggestions, a starting country, masked account numbers and initials.
 */
package me.didit.sdk.features.bank

object BankModel {

    const val SUGGESTION_LIMIT = 6

    /**
     * Keeps the current institution unless the status names one. A missing current one is simply
     * filled in, but an existing one is replaced only when it searches in the provider and the
     * status shows a connection or an ownership result.
     */
    fun linkedInstitution(current: BankInstitution?, status: BankStatus): BankInstitution? {
        val named = status.institution ?: return current
        val confirmed = current?.searchesInProvider == true &&
            (status.connectionStatus == "connected" || status.ownershipResult != null)
        return if (current == null || confirmed) named else current
    }

    fun stepAfter(
        status: BankStatus,
        typedAccount: Boolean = false,
        credentialLogin: Boolean = false,
    ): BankStatusStep {
        // Requests for account or credential input win over everything else, even a status that
        // already carries a completion.
        if (status.nextAction == "submit_account") {
            return BankStatusStep.EnterAccount(status.accountFields)
        }
        if (status.nextAction == "submit_credentials") {
            return BankStatusStep.EnterCredentials(status.credentialFields)
        }
        val completion = status.completion
        // A final action without its completion is not acted on yet, so polling continues until
        // the completion arrives.
        if (completion == null && (status.nextAction == "complete" || status.nextAction == "decline")) {
            return BankStatusStep.KeepWaiting
        }
        val closeMatch = status.closeMatch
        if (completion == null && status.nextAction == "confirm_holder" && closeMatch != null) {
            return BankStatusStep.ConfirmHolder(closeMatch)
        }
        val microdeposits = status.microdeposits
        if (completion == null && status.nextAction == "enter_amounts" && microdeposits != null) {
            return BankStatusStep.EnterAmounts(microdeposits)
        }
        // Only statuses that are neither waiting nor pending reach a result; anything else falls
        // through to the last line, which completes if a completion exists or else keeps waiting.
        if (status.nextAction != "wait" && status.connectionStatus != BankModel.CONNECTION_PENDING) {
            // Retry is offered only for a "retry" action with no completion and at least one
            // attempt left, either the same way or with the bank.
            val reasonRetryable = status.nextAction == "retry" &&
                completion == null &&
                (status.sameWayAttemptsLeft || status.bankAttemptsLeft)
            // A typed account number counts as an account lookup even when the status's method
            // says otherwise.
            val accountLookup = typedAccount || status.method == "account_lookup"
            if (status.connectionStatus != BankModel.CONNECTION_CONNECTED) {
                // For example, connectionStatus "failed" with credentialLogin and reason
                // BANK_AUTH_FAILED shows LoginRefused; the failure's own isRetryable still gates
                // canRetry.
                val failure = BankFailure.from(status.connectionStatus, status.reasonCode, accountLookup)
                // A refused credential login is reported apart from other failures.
                val result = if (credentialLogin && status.reasonCode == BankModel.REASON_BANK_AUTH_FAILED) {
                    BankResultKind.LoginRefused
                } else {
                    BankResultKind.Failure(failure)
                }
                return BankStatusStep.Show(result, canRetry = reasonRetryable && failure.isRetryable)
            }
            // An account list is shown only when it is non-empty; with an empty list the code goes
            // on to the ownership checks.
            if (status.nextAction == BankModel.NEXT_ACTION_SELECT_ACCOUNT && status.accounts.isNotEmpty()) {
                return if (completion != null) {
                    BankStatusStep.Complete(completion)
                } else {
                    BankStatusStep.ChooseAccount(status.accounts)
                }
            }
            // Without an ownership result there is nothing to show yet.
            val ownership = status.ownershipResult
                ?: return if (completion != null) BankStatusStep.Complete(completion) else BankStatusStep.KeepWaiting
            // A match is final only when the next action is "complete"; a match with any other
            // action falls into the when below and shows as Connected.
            if (ownership == "match" && status.nextAction == BankModel.NEXT_ACTION_COMPLETE) {
                return BankStatusStep.Show(BankResultKind.Verified, canRetry = false)
            }
            // "not_verifiable" reads as a failure for account lookups but as a missing identity
            // for bank logins.
            val result = when (ownership) {
                "no_match" -> BankResultKind.NoMatch
                "not_verifiable" -> if (accountLookup) {
                    BankResultKind.Failure(BankFailure.UNABLE_TO_VERIFY)
                } else {
                    BankResultKind.NoIdentity
                }
                else -> BankResultKind.Connected
            }
            return BankStatusStep.Show(result, canRetry = reasonRetryable)
        }
        return if (completion != null) BankStatusStep.Complete(completion) else BankStatusStep.KeepWaiting
    }

    // True when the answer ends the node: an advanced step, or a completed or declined status
    // that carries its completion.
    fun releaseEndedNode(answer: BankAnswer<BankStatus>): Boolean = when (answer) {
        is BankAnswer.StepAdvanced -> true
        is BankAnswer.Value -> {
            val status = answer.value
            status.completion != null &&
                (status.nextAction == BankModel.NEXT_ACTION_COMPLETE ||
                    status.nextAction == BankModel.NEXT_ACTION_DECLINE)
        }
    }

    // True while the answer still waits on account input, or keeps waiting without being final.
    fun holdsAccountChoice(answer: BankAnswer<BankStatus>): Boolean {
        // Anything other than a Value answer, such as StepAdvanced, never holds the choice.
        val status = (answer as? BankAnswer.Value)?.value ?: return false
        // Default flags are used, so credential-login and typed-account distinctions do not affect
        // this check.
        return when (val step = stepAfter(status)) {
            is BankStatusStep.ChooseAccount,
            is BankStatusStep.EnterAccount,
            is BankStatusStep.EnterCredentials -> true
            is BankStatusStep.KeepWaiting -> status.nextAction != "complete" &&
                status.nextAction != "decline"
            is BankStatusStep.ConfirmHolder,
            is BankStatusStep.EnterAmounts,
            is BankStatusStep.Show,
            is BankStatusStep.Complete -> false
        }
    }

    fun actions(
        kind: BankResultKind,
        canRetry: Boolean,
        hasCompletion: Boolean,
        offersContinue: Boolean,
        typedAccount: Boolean = false,
        accountCheckOnly: Boolean = false,
        bankAttemptsLeft: Boolean = true,
    ): BankResultActions {
        // A completion overrides every other action: the user can only continue.
        if (hasCompletion) return BankResultActions(canContinue = true)
        // A verified result offers only what the BankResultActions constructor defaults to.
        if (kind == BankResultKind.Verified) {
            return BankResultActions()
        }
        // Same-bank retry needs retry allowed, attempts left, not an account-check-only flow, and
        // is withheld when a typed account was cancelled. unreachable repeats that condition
        // negated, so it is true only for an outage where same-bank retry is not offered. Another
        // bank is offered whenever retry is allowed and the kind does not require another bank for
        // its retry.
        return BankResultActions(
            retrySameBank = canRetry && bankAttemptsLeft && !accountCheckOnly &&
                !(typedAccount && kind == BankResultKind.Failure(BankFailure.CANCELLED)),
            chooseAnotherBank = canRetry && !kind.retryNeedsAnotherBank,
            skip = offersContinue || kind == BankResultKind.Failure(BankFailure.UNSUPPORTED),
            unreachable = kind == BankResultKind.Failure(BankFailure.OUTAGE) &&
                !(canRetry && bankAttemptsLeft && !accountCheckOnly &&
                    !(typedAccount && kind == BankResultKind.Failure(BankFailure.CANCELLED))),
        )
    }

    /**
     * With showMatchResult off, kinds that reveal a match are hidden, except NoMatch and
     * NoIdentity, which stay visible unless the user can continue.
     */
    fun hidesMatch(kind: BankResultKind, showMatchResult: Boolean, canContinue: Boolean): Boolean =
        !showMatchResult && kind.revealsMatch &&
            (kind != BankResultKind.NoMatch && kind != BankResultKind.NoIdentity || canContinue)

    fun scopeRows(scopes: BankScopes): List<BankScopeRow> = buildList {
        if (scopes.ownership) add(BankScopeRow.HOLDER_NAME)
        // The account row is always present, full or masked depending on the identifiers scope.
        add(if (scopes.identifiers) BankScopeRow.ACCOUNT_FULL else BankScopeRow.ACCOUNT_MASKED)
        if (scopes.balances) add(BankScopeRow.BALANCE)
        if (scopes.transactions) add(BankScopeRow.TRANSACTIONS)
        if (scopes.income) add(BankScopeRow.INCOME)
    }

    // Keeps only the ownership check and the identifier choice; everything else is left at its default.
    fun ownershipScopes(scopes: BankScopes): BankScopes =
        BankScopes(ownership = true, identifiers = scopes.identifiers)

    /**
     * Falls back to the full list only when the popular list is empty; either way at most
     * SUGGESTION_LIMIT entries are returned.
     */
    fun suggestions(list: BankInstitutions): List<BankInstitution> =
        list.popular.ifEmpty { list.institutions }.take(SUGGESTION_LIMIT)

    /**
     * Candidates are uppercased before matching, but covered codes are not, so covered must
     * already be uppercase to match. With no match it takes the first covered country, and null if
     * none is covered.
     */
    fun initialCountry(covered: List<String>, candidates: List<String?>): String? =
        candidates.mapNotNull { it?.uppercase() }.firstOrNull { it in covered } ?: covered.firstOrNull()

    /**
     * Strips filler characters from the front until the first other character, then from the back.
     * For "**** 1234", start moves to index 5, end stays at 8, giving "1234".
     */
    fun displayMask(mask: String?): String? {
        var start = 0
        var end = (mask ?: "").length - 1
        var seenDigit = false
        while (start <= end) {
            val character = if (seenDigit) end else start
            val isMaskFiller = mask?.getOrNull(character) == '*' ||
                mask?.getOrNull(character) == '•' ||
                mask?.getOrNull(character) == '·' ||
                mask?.getOrNull(character) == ' ' ||
                mask?.getOrNull(character) == '\u2066' ||
                mask?.getOrNull(character) == '\u2069'
            if (seenDigit) {
                if (!isMaskFiller) break
                end -= 1
            } else {
                if (isMaskFiller) start += 1 else seenDigit = true
            }
        }
        val tail = (mask ?: "").subSequence(start, end + 1).toString()
        // A null, empty or all-filler mask gives null; otherwise the tail is wrapped in
        // left-to-right isolate marks behind a fixed bullet prefix.
        return tail.takeIf { it.isNotEmpty() }?.let { "\u2066•••• $it\u2069" }
    }

    fun initials(name: String): String {
        val parts = name.split(' ', '-', '.').filter { it.isNotEmpty() }
        // "Bank of America" splits into three parts and gives "BO"; a single-word name such as
        // "Chase" takes its first two characters, giving "CH".
        val pair = if (parts.size > 1) parts.take(2).map { it.first() } else name.take(2).toList()
        return pair.joinToString("").uppercase()
    }

    private const val REASON_BANK_AUTH_FAILED = "BANK_AUTH_FAILED"
    private const val CONNECTION_CONNECTED = "connected"
    private const val CONNECTION_PENDING = "pending"
    private const val NEXT_ACTION_SELECT_ACCOUNT = "select_account"
    private const val NEXT_ACTION_COMPLETE = "complete"
    private const val NEXT_ACTION_DECLINE = "decline"
    private const val NEXT_ACTION_RETRY = "retry"
    private const val NEXT_ACTION_WAIT = "wait"
    private const val NEXT_ACTION_SUBMIT_ACCOUNT = "submit_account"
    private const val NEXT_ACTION_SUBMIT_CREDENTIALS = "submit_credentials"
}
