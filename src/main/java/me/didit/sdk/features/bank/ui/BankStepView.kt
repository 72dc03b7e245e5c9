/*
 * Renders the bank step in Compose. BankStepView keeps one BankCoordinator in a retained holder,
 * gives it the host callbacks and a browser launcher, and starts it through the holder. On every
 * ON_RESUME it tells the coordinator about a possible return from the browser. The coordinator's
 * state flow drives BankScreenContent, which picks a back action and one screen composable for the
 * current BankScreen. The coordinator is passed to the screens as BankActions, so every tap calls
 * back into it. The result screen is split three ways by isReceipt and the unsupported check, and
 * OutcomeScreen turns the result kind, failure and resultActions flags into a headline, a body, an
 * attempt pill and a button list.
 */
package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.bank.BankAccountOption
import me.didit.sdk.features.bank.BankCoordinator
import me.didit.sdk.features.bank.BankFailure
import me.didit.sdk.features.bank.BankInstitution
import me.didit.sdk.features.bank.BankModel
import me.didit.sdk.features.bank.BankRedirectRecovery
import me.didit.sdk.features.bank.BankResultKind
import me.didit.sdk.features.bank.BankScopeRow
import me.didit.sdk.features.bank.BankScopes
import me.didit.sdk.features.bank.BankScreen
import me.didit.sdk.features.bank.BankState
import me.didit.sdk.features.bank.rememberBankRedirectLauncher
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.VfList
import me.didit.sdk.ui.components.VfMark
import me.didit.sdk.ui.components.VfRow
import me.didit.sdk.ui.flow.rememberRetained
import me.didit.sdk.ui.theme.ThemeManager

// The composable that hosts the bank step, wiring its coordinator, callbacks and
// lifecycle observer into the screen content.
@Composable
fun BankStepView(
    stepCount: Int,
    stepIndex: Int,
    onBack: (() -> Unit)?,
    onComplete: (SessionCurrentStep) -> Unit,
    onResponse: (NextStepResponse) -> Unit,
    onUnsupported: () -> Unit,
    onError: () -> Unit,
) {
    // Only its applicationContext is used, and only inside the factory that runs when the retained
    // holder builds the coordinator for BankRedirectRecovery.
    val context = LocalContext.current
    // Its coroutineContext goes to rememberRetained, which hands the factory retainedScope;
    // BankCoordinator::stop is passed with it as the holder's teardown.
    val scope = rememberCoroutineScope()
    // The coordinator outlives recomposition; it runs in the scope handed over by the retained holder.
    val retained = rememberRetained(scope.coroutineContext, BankCoordinator::stop) { retainedScope ->
        BankCoordinator(retainedScope, redirectStore = BankRedirectRecovery(context.applicationContext))
    }
    // This is the same instance for as long as the holder keeps it, which is why it can key the
    // LaunchedEffect and the lifecycle observer below.
    val coordinator = retained.value
    // The launcher is built around this coordinator, and the effect below stores it in
    // coordinator.openBrowser.
    val openBrowser = rememberBankRedirectLauncher(coordinator)
    // The coordinator's lambdas are set once but read these updated states on each call, so a
    // recomposition with new caller lambdas reaches the coordinator without restarting the effect.
    val currentOnComplete by rememberUpdatedState(onComplete)
    val currentOnResponse by rememberUpdatedState(onResponse)
    val currentOnUnsupported by rememberUpdatedState(onUnsupported)
    val currentOnError by rememberUpdatedState(onError)

    // Keyed on the coordinator, so this runs again only for a new instance. All callbacks and
    // openBrowser are assigned before start, so anything start triggers already finds them set.
    LaunchedEffect(coordinator) {
        coordinator.onComplete = { step -> currentOnComplete(step) }
        coordinator.onResponse = { response -> currentOnResponse(response) }
        coordinator.onUnsupported = { currentOnUnsupported() }
        coordinator.onError = { currentOnError() }
        coordinator.openBrowser = openBrowser
        // Start goes through the holder's startOnce with the constant key Unit, not straight to
        // coordinator.start. A later run of this effect for the same holder carries the same key.
        retained.startOnce(Unit) {
            coordinator.start()
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner: if the owner changes, the old observer is removed on dispose and a
    // new one is added to the new lifecycle.
    DisposableEffect(lifecycleOwner) {
        // ON_RESUME also arrives when the observer is added to an already resumed lifecycle, and
        // after any other pause. didReturnFromBrowser is called in those cases too, not only after
        // a browser visit.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                coordinator.didReturnFromBrowser()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer stops resume events from reaching the coordinator once this
        // composable leaves the composition.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // stepIndex is zero-based, so stepIndex 0 with stepCount 3 shows step 1 of 3. The caller's
    // onBack becomes the header's close action, while the header's back action is picked per
    // screen in BankScreenContent.
    BankScreenContent(
        state = coordinator.state.collectAsState().value,
        currentStep = stepIndex + 1,
        totalSteps = stepCount,
        onClose = onBack,
        actions = coordinator,
    )
}

// Entry point of the bank step: picks the back action for the current screen and
// lays out the header and the screen body.
@Composable
internal fun BankScreenContent(
    state: BankState,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)?,
    actions: BankActions,
) {
    // Route the bank step's back button to the right screen. Screens without a case here
    // get no back action.
    val unsupported = state.resultKind == BankResultKind.Failure(BankFailure.UNSUPPORTED)
    // For example, COUNTRY backs to the picker and ACCOUNT_CONFIRM goes back to editing the
    // account. The screens in the body switch that have no case here are LOADING, INTRO,
    // CLOSE_MATCH, CREDENTIAL_FORM, WAITING and CONTINUED; they fall to else and pass onBack =
    // null. RESULT requires a non-receipt, unsupported result whose actions offer
    // chooseAnotherBank; otherwise takeIf yields null.
    val back: (() -> Unit)? = when (state.screen) {
        BankScreen.PICKER -> actions::goToIntro
        BankScreen.COUNTRY -> actions::backToPicker
        BankScreen.CONSENT -> actions::goToPicker
        BankScreen.ACCOUNTS -> actions::goBackFromAccounts
        BankScreen.MICRODEPOSIT, BankScreen.STATEMENT -> actions::leaveFallback
        BankScreen.AMOUNTS -> actions::goToPicker
        BankScreen.NO_ROUTE, BankScreen.OTHER_WAYS -> actions::leaveOtherWays
        BankScreen.ACCOUNT_FORM -> actions::leaveAccountForm
        BankScreen.ACCOUNT_CONFIRM -> actions::editAccount
        // Only an unsupported result that offers "Choose another bank" backs out to the picker.
        BankScreen.RESULT -> actions::goToPicker.takeIf { !isReceipt(state) && unsupported && state.resultActions.chooseAnotherBank }
        else -> null
    }

    // The container's content lambda has a ColumnScope receiver. Some screens get it explicitly as
    // this, and extension screens such as AccountsScreen and WaitingScreen use it as their
    // receiver. The header's offset shifts it down by 16dp when drawn, without changing the space
    // it takes in the column.
    BankScreenContainer {
        FeatureStepsHeader(
            step = currentStep,
            totalSteps = totalSteps,
            onBack = back,
            onClose = onClose,
            modifier = Modifier.padding(horizontal = 4.dp).offset(y = 16.dp),
        )
        when (state.screen) {
            BankScreen.LOADING -> BankLoadingScreen()
            BankScreen.INTRO -> IntroScreen(state, actions)
            BankScreen.PICKER -> PickerScreen(state, actions)
            BankScreen.COUNTRY -> CountryScreen(this, state, actions)
            BankScreen.CONSENT -> ConsentScreen(this, state, actions)
            BankScreen.ACCOUNTS -> this.AccountsScreen(state, actions)
            BankScreen.CLOSE_MATCH -> CloseMatchScreen(state, actions)
            BankScreen.MICRODEPOSIT -> MicrodepositScreen(state, actions)
            BankScreen.AMOUNTS -> DepositAmountsScreen(state, actions)
            BankScreen.STATEMENT -> StatementScreen(state, actions)
            BankScreen.ACCOUNT_FORM -> AccountFormScreen(state, actions)
            BankScreen.ACCOUNT_CONFIRM -> AccountConfirmScreen(state, actions)
            BankScreen.CREDENTIAL_FORM -> CredentialFormScreen(state, actions)
            BankScreen.WAITING -> WaitingScreen(state)
            // isReceipt is checked before unsupported, so a receipt outcome never shows
            // UnsupportedScreen. This matches the back-action rule above, which also excludes
            // receipts.
            BankScreen.RESULT -> when {
                isReceipt(state) -> ReceiptScreen(this, state, actions)
                unsupported -> UnsupportedScreen(this, state, actions)
                else -> OutcomeScreen(this, state, actions)
            }

            BankScreen.NO_ROUTE -> NoRouteScreen(state, actions)
            BankScreen.OTHER_WAYS -> OtherWaysScreen(state, actions)
            BankScreen.CONTINUED -> ContinuedScreen(actions)
        }
    }
}

@Composable
internal fun Suggestions(state: BankState, actions: BankActions) {
    // With no selected country, nothing is drawn, not even a spinner.
    val selectedCountry = state.country ?: return
    // The label appears while loading, after a failure, when there are suggestions, or when the
    // country can be changed. The Change action text is set only in that last case. If none of
    // these holds, no label is drawn and the else branch below renders an empty list.
    if (state.isLoadingSuggestions || state.suggestionsFailed || state.suggestions.isNotEmpty() || state.canChangeCountry) {
        BankSectionLabel(
            text = stringResource(R.string.didit_bank_picker_popular_in, CountryUtils.getCountryName(selectedCountry)),
            horizontalPadding = 22.dp,
            actionText = stringResource(R.string.didit_bank_picker_change).takeIf { state.canChangeCountry },
            onAction = actions::openCountries,
        )
    }
    when {
        // A failure outranks loading, and tapping the note reloads the suggestions.
        state.suggestionsFailed -> BankTextNote(stringResource(R.string.didit_bank_picker_load_error), onClick = actions::loadSuggestions)
        // The spinner shows only while the list is still empty. Suggestions already loaded stay
        // visible during a reload.
        state.suggestions.isEmpty() && state.isLoadingSuggestions -> BankListSpinner()
        else ->
            VfList(modifier = Modifier.padding(top = 10.dp)) {
                state.suggestions.forEach { institution -> row { InstitutionRow(state, institution, actions) } }
            }
    }
}

@Composable
internal fun InstitutionRow(state: BankState, institution: BankInstitution, actions: BankActions) {
    // canChoose decides each row. A disabled row shows the unavailable description, and its
    // onClick is null through takeIf, so the row has no click handler.
    val enabled = state.canChoose(institution)
    VfRow(
        title = bankLabel(institution),
        description = if (enabled) null else stringResource(R.string.didit_bank_picker_unavailable),
        modifier = Modifier.semantics(mergeDescendants = true) {},
        enabled = enabled,
        onClick = { actions.select(institution) }.takeIf { enabled },
        leading = { BankMark(bankLabel(institution), institution.logoUrl, 40.dp) },
    )
}

@Composable
internal fun SearchResults(state: BankState, actions: BankActions) {
    // null means no results are known yet and shows a spinner. A failed search is checked first
    // and offers a retry. An empty list shows the empty note.
    val results = state.searchResults
    when {
        state.searchFailed -> BankTextNote(stringResource(R.string.didit_bank_picker_load_error), horizontalPadding = 22.dp, onClick = actions::retrySearch)
        results == null -> BankListSpinner()
        results.isEmpty() -> BankTextNote(stringResource(R.string.didit_bank_picker_empty), horizontalPadding = 22.dp)
        else -> {
            val count = results.size
            // One result picks the singular string and any other count the plural; both receive
            // the count, e.g. 3 gives the found_other text with 3.
            BankSectionLabel(if (count == 1) stringResource(R.string.didit_bank_picker_found_one, count) else stringResource(R.string.didit_bank_picker_found_other, count), horizontalPadding = 22.dp)
            // Earlier results stay on screen while a new search runs, drawn at 60% alpha until
            // isSearching clears.
            Column(Modifier.alpha(if (state.isSearching) .6f else 1f)) {
                results.forEachIndexed { index, institution ->
                    val enabled = state.canChoose(institution)
                    val label = bankLabel(institution)
                    // Unlike InstitutionRow, onClick is always passed here, and enabled is handed
                    // to BankRow separately. The first row gets 10dp top padding and each later
                    // row 6dp.
                    BankRow(
                        title = label,
                        leading = { BankMark(label, institution.logoUrl) },
                        subtitle = CountryUtils.getCountryName(institution.country),
                        flagCode = institution.country,
                        trailingText = if (enabled) null else stringResource(R.string.didit_bank_picker_unavailable),
                        enabled = enabled,
                        paddingTop = if (index == 0) 10.dp else 6.dp,
                        onClick = { actions.select(institution) },
                    )
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.AccountsScreen(state: BankState, actions: BankActions) {
    // With accounts A, B and C and selectedAccountId B, B is listed under the selected label (if
    // selectedAccount resolves it) and A and C under the others label.
    val selected = state.selectedAccount
    val others = state.accounts.filter { it.id != state.selectedAccountId }
    // The only button is a primary Continue that is always shown and calls confirmAccount.
    BankColumnScreen(
        stringResource(R.string.didit_bank_accounts_title),
        stringResource(R.string.didit_bank_accounts_description),
        BankNote(stringResource(R.string.didit_bank_accounts_note)),
        listOf(
            BankButton(
                stringResource(R.string.didit_common_continue),
                true,
                onClick = actions::confirmAccount,
            ),
        ),
    ) {
        // The holder count note appears only when the state carries a count.
        val holderCount = state.holderCount
        if (holderCount != null) {
            BankTextNote(stringResource(R.string.didit_bank_holder_count, holderCount))
        }
        if (selected != null) {
            BankSectionLabel(stringResource(R.string.didit_bank_accounts_selected_label))
            AccountRow(state, selected, true, actions)
        }
        if (others.isNotEmpty()) {
            BankSectionLabel(stringResource(R.string.didit_bank_accounts_other_label), 20.dp)
            others.forEach { option ->
                AccountRow(state, option, false, actions)
            }
        }
        // After a failed cancel, a connection-error note is added below the account lists.
        if (state.cancelFailed) {
            BankTextNote(stringResource(R.string.didit_upload_error_connection_failed))
        }
    }
}

@Composable
private fun AccountRow(
    state: BankState,
    option: BankAccountOption,
    selected: Boolean,
    actions: BankActions,
) {
    // Every row uses the institution's name and logo for its mark, whatever the account is.
    val bank = state.institution
    // Accounts without a name fall back to the institution name.
    val name = option.name.ifBlank { bank?.name.orEmpty() }
    // The subtitle is the mask as formatted by BankModel.displayMask. Only the selected row is
    // bordered, and tapping any row passes its id to selectAccount.
    BankRow(
        title = name,
        leading = { BankMark(bank?.name.orEmpty(), bank?.logoUrl) },
        subtitle = BankModel.displayMask(option.mask),
        bordered = selected,
        radio = true,
        onClick = { actions.selectAccount(option.id) },
    )
}

@Composable
private fun ColumnScope.WaitingScreen(state: BankState) {
    val bank = state.institution
    // "name · mask" of the chosen account, or the institution name when that is empty.
    val label = state.selectedAccount?.let { account ->
        listOfNotNull(
            account.name.takeUnless { it.isBlank() },
            BankModel.displayMask(account.mask),
        ).joinToString(" \u00b7 ").takeUnless { it.isBlank() }
    } ?: bank?.name
    // If the account name is blank and displayMask gives null, the joined string is empty, so
    // takeUnless turns it into null and the institution name is used. A name with a mask joins as
    // "name · mask".
    BankCenterScreen(
        stringResource(R.string.didit_bank_matching_title),
        stringResource(R.string.didit_bank_matching_description),
        BankNote(stringResource(R.string.didit_bank_matching_note)),
        emptyList(),
        label,
    ) {
        BankHaloMark(bank?.name.orEmpty(), bank?.logoUrl, true)
    }
}

/** Whether the result is shown as a receipt rather than a match outcome. */
private fun isReceipt(state: BankState): Boolean {
    // A null config counts as showMatchResult false.
    val resultKind = state.resultKind
    val hidesMatch = BankModel.hidesMatch(
        resultKind,
        state.config?.showMatchResult == true,
        state.resultActions.canContinue,
    )
    // && binds tighter than ||, so this is Verified OR ((Connected OR hidesMatch) AND
    // canContinue). Connected with canContinue false is therefore not a receipt and goes to
    // OutcomeScreen instead.
    return resultKind == BankResultKind.Verified ||
        (resultKind == BankResultKind.Connected || hidesMatch) && state.resultActions.canContinue
}

// ── Outcome ─────────────────────────────────────────────────────────────

@Composable
private fun OutcomeScreen(scope: ColumnScope, state: BankState, actions: BankActions) {
    val kind = state.resultKind
    // Outcomes whose match result is hidden are presented as a successful connection.
    val connected = when (kind) {
        BankResultKind.Connected -> true
        else -> BankModel.hidesMatch(
            kind,
            state.config?.showMatchResult == true,
            state.resultActions.canContinue
        )
    }
    val bank = state.institution
    val connect = state.resultActions
    // canRetry is true if either retry path is offered. It gates the attempt pill and is passed to
    // the fallback buttons.
    val canRetry = connect.retrySameBank || connect.chooseAnotherBank
    val typed = state.isTypedAccount
    val failure = (kind as? BankResultKind.Failure)?.failure
    // Order matters: connected is tested first, so a hidden-match outcome gets the success
    // headline whatever its kind. Kinds are tested before failures, and anything unmatched gets
    // the generic error copy.
    val (headline, body) = when {
        connected -> Pair(stringResource(R.string.didit_bank_success_result_connected), state.connectedDescription())
        kind == BankResultKind.NoMatch -> Pair(
            stringResource(R.string.didit_bank_no_match_title),
            stringResource(
                if (typed) R.string.didit_bank_no_match_typed_description else R.string.didit_bank_no_match_description
            )
        )
        kind == BankResultKind.NoIdentity -> Pair(
            stringResource(R.string.didit_bank_no_match_no_identity_title),
            stringResource(R.string.didit_bank_no_match_no_identity_description)
        )
        kind == BankResultKind.LoginRefused -> {
            // The bank's name goes into the title only when the institution does not search in the
            // provider; otherwise, or without an institution, the generic title is used.
            val name = bank?.takeUnless { it.searchesInProvider }?.name
            val title = name?.let { stringResource(R.string.didit_bank_login_refused_title, it) }
                ?: stringResource(R.string.didit_bank_login_refused_title_generic)
            Pair(title, stringResource(R.string.didit_bank_login_refused_description))
        }
        failure == BankFailure.ACCOUNT_UNUSABLE -> Pair(
            stringResource(R.string.didit_bank_account_unusable_title),
            stringResource(R.string.didit_bank_account_unusable_description)
        )
        failure == BankFailure.CANCELLED -> if (typed) Pair(
            stringResource(R.string.didit_bank_cancelled_typed_title),
            stringResource(R.string.didit_bank_cancelled_typed_description)
        ) else Pair(stringResource(R.string.didit_bank_cancelled_title), stringResource(R.string.didit_bank_cancelled_description))
        // With no config or no configured timeout, 15 is put into the timeout text.
        failure == BankFailure.TIMEOUT -> Pair(
            stringResource(R.string.didit_bank_timeout_title),
            stringResource(
                R.string.didit_bank_timeout_description,
                state.config?.connectionTimeoutMinutes ?: 15
            )
        )
        // The non-typed title gets an empty string in place of the bank name when the institution
        // is unknown.
        failure == BankFailure.UNAVAILABLE -> if (typed) Pair(
            stringResource(R.string.didit_bank_unavailable_typed_title),
            stringResource(R.string.didit_bank_unavailable_typed_description)
        ) else Pair(
            stringResource(R.string.didit_bank_unavailable_title, bank?.name ?: ""),
            stringResource(R.string.didit_bank_unavailable_description)
        )
        failure == BankFailure.INCORRECT_AMOUNTS -> {
            val title = stringResource(R.string.didit_bank_error_title)
            // Known attemptsLeft, e.g. 2, gives the attempts text with 2. Microdeposits without a
            // count give the incorrect-amounts text. Without microdeposits, the statement
            // description is used.
            val attemptsLeft = state.microdeposits?.attemptsLeft
            val body = when {
                attemptsLeft != null -> stringResource(R.string.didit_bank_amounts_attempts, attemptsLeft)
                state.microdeposits != null -> stringResource(R.string.didit_bank_incorrect_amounts)
                else -> stringResource(R.string.didit_bank_statement_description)
            }
            Pair(title, body)
        }
        failure == BankFailure.UNABLE_TO_VERIFY -> Pair(
            stringResource(R.string.didit_bank_unable_to_verify_title),
            stringResource(R.string.didit_bank_unable_to_verify_description)
        )
        failure == BankFailure.ATTEMPTS_EXHAUSTED -> Pair(
            stringResource(R.string.didit_bank_attempts_exhausted_title),
            stringResource(R.string.didit_bank_attempts_exhausted_description)
        )
        failure == BankFailure.REVOKED -> Pair(
            stringResource(R.string.didit_bank_revoked_title),
            stringResource(R.string.didit_bank_revoked_description)
        )
        else -> Pair(stringResource(R.string.didit_bank_error_title), stringResource(R.string.didit_bank_error_description))
    }
    // Only an unusable-account failure changes the retry label to choosing another account.
    val emphasized = kind == BankResultKind.Failure(BankFailure.ACCOUNT_UNUSABLE)
    val tryAgain = stringResource(
        when {
            emphasized -> R.string.didit_bank_choose_another_account
            // Non-typed accounts offer another account after a no-match or no-identity outcome.
            !typed && (kind == BankResultKind.NoMatch || kind == BankResultKind.NoIdentity) -> R.string.didit_bank_try_another_account
            else -> R.string.didit_bank_try_again
        }
    )
    // The attempt counter only applies to no-match and typed unable-to-verify outcomes.
    val showsAttempts = kind == BankResultKind.NoMatch ||
        (typed && failure == BankFailure.UNABLE_TO_VERIFY)
    // For example, a NoMatch with maxAttempts 3, attemptsUsed 1 and a retry offered shows the
    // attempt text with 1 and 3. A typed unable-to-verify outcome at 3 of 3 with no retry shows
    // the exhausted title. A maxAttempts of 0 or less shows no pill.
    val attemptLine: String? = when {
        !showsAttempts || state.maxAttempts <= 0 -> null
        canRetry -> stringResource(R.string.didit_bank_attempt, state.attemptsUsed, state.maxAttempts)
        typed && state.attemptsUsed >= state.maxAttempts -> stringResource(R.string.didit_bank_attempts_exhausted_title)
        else -> null
    }
    val continueBtn = continueButton(state, actions)
    val retryBtn = BankButton(tryAgain, primary = true, onClick = actions::retrySameBank)
    // Retry is always primary, while the picker button is primary only when same-bank retry is not
    // offered. So a single primary is offered among the two whenever only one of them appears.
    val pickerBtn = BankButton(
        stringResource(R.string.didit_bank_choose_another_bank),
        !connect.retrySameBank,
        onClick = actions::goToPicker
    )
    val fallbackBtns = outcomeFallbackButtons(state, actions, canRetry, connect.listsFallbacks)
    val continueWithout = continueWithoutBankButton(state, actions)
    // Buttons are ordered as continue (dropped when continueButton gives null), retry, picker,
    // fallbacks, then continue-without-bank. Each one after continue is included only when its
    // resultActions flag allows it.
    val buttons = listOfNotNull(
        continueBtn,
        retryBtn.takeIf { connect.retrySameBank },
        pickerBtn.takeIf { connect.chooseAnotherBank },
    ) + fallbackBtns + listOfNotNull(continueWithout.takeIf { connect.continuesWithoutBank })
    scope.BankCenterScreen(
        title = headline,
        description = body,
        null,
        buttons = buttons,
        pill = attemptLine
    ) {
        // Connected outcomes get a check mark in the OK tone, and every other outcome gets the
        // landmark icon in the REVIEW tone.
        VfMark(
            icon = if (connected) R.drawable.didit_ic_vf_check else R.drawable.didit_ic_vf_landmark,
            tone = if (connected) FlowMarkTone.OK else FlowMarkTone.REVIEW,
            size = 56.dp, iconSize = 26.dp
        )
    }
}

@Composable
fun BankScopeRows(scopes: BankScopes) {
    // Rows follow the order returned by BankModel.scopeRows. BankScopeRowContent(row) returns a
    // composable that is invoked at once inside the row slot.
    VfList {
        // Each scope row draws its label and icon through BankScopeRowContent.
        BankModel.scopeRows(scopes).forEach { row: BankScopeRow ->
            row { BankScopeRowContent(row)() }
        }
    }
}

@Composable
internal fun passwordNote(isConnect: Boolean = false): BankNote {
    val app = appName()
    val text = if (isConnect) {
        app?.let { stringResource(R.string.didit_bank_credential_note, it) }
            ?: stringResource(R.string.didit_bank_credential_note_generic)
    } else {
        app?.let { stringResource(R.string.didit_bank_password_note, it) }
            ?: stringResource(R.string.didit_bank_password_note_generic)
    }
    return BankNote(
        text = text,
        icon = R.drawable.didit_ic_bank_lock
    )
}

@Composable
internal fun sessionOpenNote(): BankNote =
    BankNote(stringResource(R.string.didit_bank_session_open_note))

/**
 * A name "Bank A" and accountMask "1234" give "Bank A - 1234". A missing or empty part is dropped,
 * so only a mask gives "1234" and neither part gives an empty string. OutcomeScreen uses this as
 * the body of a connected outcome.
 */
internal fun BankState.connectedDescription(): String =
    listOfNotNull(institution?.name, accountMask)
        .filter { it.isNotEmpty() }
        .joinToString(" - ")

/**
 * A missing or blank ThemeManager.appName, including one of only spaces, gives null, which sends
 * passwordNote to its generic strings.
 */
internal fun appName(): String? = ThemeManager.appName?.takeIf { it.isNotBlank() }
