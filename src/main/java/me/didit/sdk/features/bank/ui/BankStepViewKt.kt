/*
 * Builds the Compose screens of the bank-connection step: the intro and account-lookup consent,
 * the bank picker, the country list, the bank consent, the receipt, the unsupported-bank,
 * no-route, other-ways and continued screens. Each screen reads a BankState snapshot and sends
 * taps to BankActions method references. Only CountryScreen keeps state of its own, a local search
 * query. Most screens hand a title, subtitle, optional note and button list to BankColumnScreen,
 * with body rows in its trailing lambda. Shared helpers build the labels, buttons and fallback
 * buttons reused across screens, and bankOutcomeScene maps a result kind to a StateScene outside
 * composition.
 */
package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.bank.BankFailure
import me.didit.sdk.features.bank.BankInstitution
import me.didit.sdk.features.bank.BankModel
import me.didit.sdk.features.bank.BankResultKind
import me.didit.sdk.features.bank.BankScopes
import me.didit.sdk.features.bank.BankState
import me.didit.sdk.features.bank.sortedByCountryName
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.StateScene
import me.didit.sdk.ui.components.VfLabel
import me.didit.sdk.ui.components.VfNote

// MARK: - Intro (also the account-lookup consent step)

@Composable
internal fun ColumnScope.IntroScreen(state: BankState, actions: BankActions) {
    val appName = appName()
    // When true, the intro doubles as the account-lookup consent, and this one flag switches the
    // title, subtitle, note, primary action and the scopes listed.
    val typedConsent = state.startsWithAccountCheck
    val details = state.config?.countryDetails.orEmpty()
    // True if any configured country allows credential login; a null config gives an empty list,
    // so the flag is false.
    val hasCredentialLogin = details.any { it.credentialLogin }

    BankColumnScreen(
        title = stringResource(
            if (typedConsent) R.string.didit_bank_intro_typed_title else R.string.didit_bank_intro_title,
        ),
        subtitle = stringResource(when {
            // Branch order matters: typed consent wins even when credential login is also
            // available.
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
                // A null config fails the allowSkip == true check, so the button is hidden and
                // listOfNotNull drops the null.
                continueWithoutBankButton(state, actions).takeIf { state.config?.allowSkip == true }
            } else {
                // Outside typed consent the secondary button is always present and leads to the
                // other-ways screen.
                BankButton(stringResource(R.string.didit_bank_intro_skip), false, onClick = actions::openOtherWays)
            },
        ),
    ) {
        BankSectionLabel(stringResource(R.string.didit_bank_intro_why_label))
        BankRow(
            title = stringResource(R.string.didit_bank_intro_why_title),
            leading = { Image(painterResource(R.drawable.didit_ic_bank_check_circle), contentDescription = null) },
            subtitle = appName?.let {
                // When appName() yields null, the generic description without an app name is used
                // instead.
                stringResource(R.string.didit_bank_intro_why_description, it)
            } ?: stringResource(R.string.didit_bank_intro_why_description_generic),
        )
        BankSectionLabel(stringResource(R.string.didit_bank_intro_share_label), 20.dp)
        val scopes = state.config?.scopes ?: BankScopes()
        // Typed consent lists only the ownership subset from BankModel.ownershipScopes; a missing
        // config falls back to a default BankScopes().
        BankScopeRows(if (typedConsent) BankModel.ownershipScopes(scopes) else scopes)
    }
}

/**
 * Composable only because it reads string resources; a provider-side bank gets the generic label,
 * and a null institution gives an empty string.
 */
@Composable
internal fun bankLabel(institution: BankInstitution?): String =
    if (institution?.searchesInProvider == true) {
        // The bank is chosen inside the provider, so there is no name to show yet.
        stringResource(R.string.didit_bank_picker_your_bank)
    } else {
        institution?.name.orEmpty()
    }

// MARK: - Picker

@Composable
internal fun ColumnScope.PickerScreen(state: BankState, actions: BankActions) {
    // While a query is active the body shows search results and hides both suggestions and the
    // account-lookup row.
    val searching = state.isQueryActive

    BankColumnScreen(
        title = stringResource(R.string.didit_bank_picker_title),
        subtitle = null,
        note = null,
        buttons = listOf(
            BankButton(stringResource(R.string.didit_bank_picker_not_listed), false, onClick = actions::openOtherWays),
        ),
    ) {
        // Lets a pending microdeposit attempt be resumed from the picker, showing the masked
        // account and opening the "microdeposits" fallback on tap.
        if (state.canResumeDeposits) {
            BankRow(
                title = stringResource(R.string.didit_bank_amounts_title),
                leading = { Image(painterResource(R.drawable.didit_ic_bank_amounts), contentDescription = null) },
                subtitle = BankModel.displayMask(state.microdeposits?.accountMask),
                showChevron = true,
                onClick = { actions.openFallback("microdeposits") },
            )
        }

        BankSearchField(
            value = state.query,
            placeholder = stringResource(R.string.didit_bank_picker_search_placeholder),
            onValueChange = actions::updateQuery,
        )

        if (searching) SearchResults(state, actions) else Suggestions(state, actions)

        if (!searching) {
            AccountLookupRow(state, actions, rowPadding = 14.dp)
        }
    }
}

@Composable
internal fun CountryScreen(scope: ColumnScope, state: BankState, actions: BankActions) {
    // The query lives only in this composition, not in BankState, so it resets whenever the screen
    // leaves composition.
    var query by remember { mutableStateOf("") }
    val locale = DiditSdk.sdkLocale
    // A country chosen from the other-ways flow takes precedence over the session country for the
    // tick and ordering.
    val active = state.waysCountry ?: state.country

    // The countries we can connect in, ordered for the active language; the active one leads.
    val countries = remember(state.config, active, locale) {
        // Recomputed only when config, active country or SDK locale change; codes that
        // Country.from cannot resolve are dropped by mapNotNull.
        val codes = state.config?.countries.orEmpty()
        val resolved = codes.mapNotNull { Country.from(it) }
        sortedByCountryName(resolved, locale, { country -> country.code == active }) { country -> country.name }
    }

    // The positional null and emptyList() pass no note and no buttons, so a row tap is the only
    // way forward.
    scope.BankColumnScreen(
        title = stringResource(R.string.didit_bank_country_title),
        subtitle = stringResource(R.string.didit_bank_country_description),
        null,
        emptyList(),
    ) {
        BankSearchField(
            value = query,
            placeholder = stringResource(R.string.didit_bank_country_search_placeholder),
            onValueChange = { query = it },
        )
        // Filtering runs on each recomposition against the remembered list, using the trimmed
        // query so stray spaces do not block a match.
        val matches = Country.search(query.trim(), from = countries)
        matches.forEachIndexed { index, country ->
            val coveredBanks = state.config?.countryDetails
                ?.firstOrNull { it.country == country.code }
                ?.institutionCount
            // The bank count comes from the first countryDetails entry whose code matches; with no
            // such entry the row has no subtitle. The first row gets 16.dp top padding to clear
            // the search field, later rows 6.dp.
            BankRow(
                title = country.name,
                paddingTop = if (index == 0) 16.dp else 6.dp,
                showTick = country.code == active,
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
                    // Singular and plural are picked by hand: a count of 1 uses found_one, and
                    // every other count, 0 included, uses found_other.
                    stringResource(
                        if (it == 1) R.string.didit_bank_picker_found_one
                        else R.string.didit_bank_picker_found_other,
                        it,
                    )
                },
                onClick = { actions.selectCountry(country.code) },
            )
        }
    }
}

@Composable
internal fun ConsentScreen(scope: ColumnScope, state: BankState, actions: BankActions) {
    val bank = state.institution
    val name = bankLabel(bank)
    // True only for a known bank that collects credentials in the app; a null bank or a
    // provider-side search gives false.
    val credentials = bank?.collectsCredentials == true && bank.searchesInProvider.not()
    // The button label check != false is true for a null bank and for provider-side search, so
    // only a known in-app bank gets the named "continue to" label. The header passes an empty name
    // when no bank is chosen, and the button shows a spinner while isStarting.
    scope.BankColumnScreen(
        title = stringResource(R.string.didit_bank_consent_title),
        subtitle =
            stringResource(
                if (credentials) R.string.didit_bank_consent_credential_description
                else R.string.didit_bank_consent_description
            ),
        null,
        listOf(
            BankButton(
                text =
                    if (bank?.searchesInProvider != false)
                        stringResource(R.string.didit_common_continue)
                    else stringResource(R.string.didit_bank_consent_continue, name),
                primary = true,
                loading = state.isStarting,
                onClick = actions::continueToBank,
            )
        ),
        header = { BankMark(name = if (bank == null) "" else name, logoUrl = bank?.logoUrl, size = 64.dp) },
    ) {
        Column(modifier = Modifier.padding(top = 24.dp)) {
            VfLabel(text = stringResource(R.string.didit_bank_consent_approve_label))
            BankScopeRows(scopes = state.config?.scopes ?: BankScopes())
        }
        val note = passwordNote(credentials)
        // The same credentials flag selects the password note, keeping note and subtitle
        // consistent.
        VfNote(text = note.text, modifier = Modifier.padding(top = 24.dp), icon = note.icon)
    }
}

// Receipt and unsupported-bank screens of the bank step.
@Composable
internal fun ReceiptScreen(
  scope: ColumnScope,
  state: BankState,
  actions: BankActions,
) {
  val institution = state.institution
  val config = state.config
  // A null config counts as not showing the match result.
  val showMatchResult = config != null && config.showMatchResult
  val showsMatch =
    state.resultKind == BankResultKind.Verified &&
      !BankModel.hidesMatch(state.resultKind, showMatchResult, state.resultActions.canContinue)
  // The match view needs a Verified result that BankModel.hidesMatch does not suppress, given the
  // config flag and whether continuing is allowed.
  val isTypedAccount = state.isTypedAccount

  val title =
    stringResource(
      if (showsMatch) R.string.didit_bank_success_title else R.string.didit_bank_success_result_connected,
    )

  // Without a match the state's connected description is used; a typed account shows its mask or
  // the generic text when the mask is null. Otherwise the name and mask are substituted, empty
  // when null, and each double space in the result is collapsed to one.
  val story =
    when {
      !showsMatch ->
        state.connectedDescription()
      isTypedAccount ->
        state.accountMask?.let {
          stringResource(R.string.didit_bank_success_description_account, it)
        } ?: stringResource(R.string.didit_bank_success_description_generic)
      else ->
        stringResource(R.string.didit_bank_success_description, institution?.name ?: "", state.accountMask ?: "")
          .replace("  ", " ")
    }

  val note =
    when {
      // Typed-account and credential-login sessions get the no-access note even if a fallback was
      // used; only other fallback sessions show no note.
      isTypedAccount || state.isCredentialLogin ->
        BankNote(
          text = stringResource(R.string.didit_bank_success_note_no_access),
        )
      state.usedFallback ->
        null
      else ->
        BankNote(
          text = stringResource(R.string.didit_bank_success_note),
        )
    }
  val primary =
    BankButton(
      text = stringResource(R.string.didit_common_continue),
      primary = true,
      onClick = actions::continueAfterResult,
    )

  // The receipt offers a single button, which continues past the result.
  scope.BankColumnScreen(title = title, subtitle = story, note = note, buttons = listOf(primary)) {
    BankSectionLabel(text = stringResource(R.string.didit_bank_success_result_label))
    BankRow(
      title = stringResource(if (showsMatch) R.string.didit_bank_success_result else R.string.didit_bank_success_result_connected),
      leading = {
        Row(
          modifier = Modifier.weight(1f),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          // BankReceiptMarkContent returns a composable lambda, which the trailing () invokes here
          // inside the row.
          BankReceiptMarkContent(institution)()
          Text(
            text = institution?.name ?: "The bank you connected",
            style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = RailColors.primary),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
      },
      showTick = true,
    )
    BankSectionLabel(text = stringResource(R.string.didit_bank_success_kept_label), topPadding = 20.dp)
    val shared = config?.scopes ?: BankScopes()
    // Fallback and typed-account sessions show only the ownership scopes.
    BankScopeRows(scopes = if (state.usedFallback || isTypedAccount) BankModel.ownershipScopes(shared) else shared)
    // Shown whenever the config asks for the match result, independent of whether showsMatch held
    // above.
    if (showMatchResult) {
      BankRow(
        title = stringResource(R.string.didit_bank_success_score_and_codes),
        leading = { Icon(Icons.Default.CheckCircle, contentDescription = null) },
      )
    }
  }
}

@Composable
internal fun UnsupportedScreen(
  scope: ColumnScope,
  state: BankState,
  actions: BankActions,
) {
  val title = stringResource(R.string.didit_bank_unsupported_title)
  val description =
    stringResource(R.string.didit_bank_unsupported_description, state.institution?.name ?: "")
  val note = sessionOpenNote()
  // The skip button is always built but only added to the list when the result actions allow
  // continuing without a bank.
  val withoutBank = continueWithoutBankButton(state, actions)
  // continueButton returns null when continuing is not allowed, and listOfNotNull drops it, so the
  // list may hold zero, one or two buttons.
  val buttons =
    listOfNotNull(
      continueButton(state, actions),
      if (state.resultActions.continuesWithoutBank) withoutBank else null,
    )

  scope.BankColumnScreen(title = title, subtitle = description, note = note, buttons = buttons) {
    // The other-ways section appears if another bank may be chosen or any fallback is available;
    // the account-lookup row only in the first case.
    if (state.resultActions.chooseAnotherBank || state.availableFallbacks.isNotEmpty()) {
      BankSectionLabel(text = stringResource(R.string.didit_bank_unsupported_other_ways_label))
      if (state.resultActions.chooseAnotherBank) AccountLookupRow(state, actions)
      FallbackRows(state, actions)
    }
    // Choosing another bank returns to the picker.
    if (state.resultActions.chooseAnotherBank) {
      BankRow(
        title = stringResource(R.string.didit_bank_choose_another_bank),
        subtitle = stringResource(R.string.didit_bank_unsupported_another_bank_description),
        leading = { Icon(Icons.Default.Search, contentDescription = null) },
        bordered = true,
        onClick = actions::goToPicker,
      )
    }
  }
}

/**
 * Candidates are checked in the fixed order statement, then microdeposits. Each must be available,
 * and either prominentStatement is set or it is the statement after a NoIdentity result; a method
 * being retried as the same-bank fallback is excluded. Example: prominentStatement false,
 * NoIdentity, both available gives only statement, highlighted when hasPrimary is false. Example:
 * prominentStatement true, retrySameBank with fallbackMethod "statement" gives only microdeposits
 * at index 0.
 */
@Composable
internal fun outcomeFallbackButtons(
    state: BankState,
    actions: BankActions,
    hasPrimary: Boolean,
    prominentStatement: Boolean,
): List<BankButton> =
    listOf("statement", "microdeposits")
        .filter {
            (it in state.availableFallbacks &&
                (prominentStatement || (it == "statement" && state.resultKind == BankResultKind.NoIdentity))) &&
                !(state.resultActions.retrySameBank && it == state.fallbackMethod)
        }
        .mapIndexed { index, method ->
            // Only the first offered fallback is highlighted, and only when there is no primary action.
            val highlighted = !hasPrimary && index == 0
            // The trailing lambda is the click handler, opening the fallback by its method key.
            BankButton(
                text = stringResource(
                    if (method == "statement") R.string.didit_bank_statement_title else R.string.didit_bank_deposits_label,
                ),
                primary = highlighted,
            ) {
                actions.openFallback(method)
            }
        }

@Composable
internal fun ColumnScope.NoRouteScreen(
    state: BankState,
    actions: BankActions,
) {
    // The title embeds the country name looked up from fallbackCountry, with a null code passed as
    // an empty string.
    val country = CountryUtils.getCountryName(state.fallbackCountry.orEmpty())
    BankColumnScreen(
        title = stringResource(R.string.didit_bank_no_route_title, country),
        subtitle = stringResource(R.string.didit_bank_no_route_description),
        note = BankNote(
            appName()?.let { stringResource(R.string.didit_bank_no_route_note, it) }
                ?: stringResource(R.string.didit_bank_no_route_note_generic),
        ),
        buttons = listOf(continueWithoutBankButton(state, actions)),
        footer = {
            if (state.availableFallbacks.isNotEmpty()) {
                // Fallback rows appear only when at least one fallback is available.
                BankSectionLabel(stringResource(R.string.didit_bank_unsupported_other_ways_label))
                FallbackRows(state, actions)
            }
            if (state.canChangeCountry) {
                // The link is disabled while a skip is in progress so the country cannot be
                // changed mid-skip.
                BankLink(
                    text = stringResource(R.string.didit_bank_no_route_change_country),
                    enabled = !state.isSkipping,
                    onClick = actions::openCountries,
                )
            }
        },
    )
}

@Composable
internal fun ColumnScope.OtherWaysScreen(
    state: BankState,
    actions: BankActions,
) {
    // The only button is the skip; the other routes are rows in the footer.
    BankColumnScreen(
        title = stringResource(R.string.didit_bank_other_ways_title),
        subtitle = stringResource(R.string.didit_bank_other_ways_description),
        note = sessionOpenNote(),
        buttons = listOf(continueWithoutBankButton(state, actions)),
        footer = {
            val hasWays = state.canOpenAccountLookup || state.availableFallbacks.isNotEmpty()
            if (hasWays) {
                // The section is shown when account lookup can open or any fallback is available.
                BankSectionLabel(stringResource(R.string.didit_bank_unsupported_other_ways_label))
                AccountLookupRow(state, actions)
                FallbackRows(state, actions)
            }
        },
    )
}

@Composable
internal fun ColumnScope.ContinuedScreen(actions: BankActions) {
    // The empty mark lambda shows no mark; the single button continues past the result.
    BankCenterScreen(
        title = stringResource(R.string.didit_bank_continued_title),
        description = appName()?.let {
            stringResource(R.string.didit_bank_continued_description, it)
        } ?: stringResource(R.string.didit_bank_continued_description_generic),
        null,
        buttons = listOf(
            BankButton(stringResource(R.string.didit_common_continue), primary = true, onClick = actions::continueAfterResult),
        ),
        mark = {},
    )
}

/**
 * Pure mapping with no composition. Failure kinds are matched by equality against specific failure
 * values, so any other failure, and any kind not listed, falls to StateScene.ERROR.
 */
internal fun bankOutcomeScene(
    kind: BankResultKind,
): StateScene =
    when (kind) {
        BankResultKind.NoMatch -> StateScene.BANK_NAME_MISMATCH
        BankResultKind.NoIdentity -> StateScene.BANK_NO_HOLDER
        // Both an unusable account and an unverifiable one share the closed-account scene.
        BankResultKind.Failure(BankFailure.ACCOUNT_UNUSABLE),
        BankResultKind.Failure(BankFailure.UNABLE_TO_VERIFY),
        -> StateScene.BANK_ACCOUNT_CLOSED

        // A user cancellation and a refused login share the cancelled scene.
        BankResultKind.Failure(BankFailure.CANCELLED),
        BankResultKind.LoginRefused,
        -> StateScene.BANK_CANCELLED

        else -> StateScene.ERROR
    }

/**
 * Returns null when continuing is not allowed, so callers can feed it to listOfNotNull.
 */
@Composable
internal fun continueButton(
    state: BankState,
    actions: BankActions,
): BankButton? =
    if (state.resultActions.canContinue) {
        BankButton(stringResource(R.string.didit_common_continue), primary = true, onClick = actions::continueAfterResult)
    } else {
        null
    }

/**
 * Always a secondary button; it shows a spinner while isSkipping holds and calls actions.skip on
 * tap.
 */
@Composable
internal fun continueWithoutBankButton(
    state: BankState,
    actions: BankActions,
): BankButton =
    BankButton(
        text = stringResource(R.string.didit_bank_continue_without_bank),
        primary = false,
        loading = state.isSkipping,
        onClick = actions::skip,
    )
