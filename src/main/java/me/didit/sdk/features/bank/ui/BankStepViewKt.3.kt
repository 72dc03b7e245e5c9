package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.features.bank.BankModel
import me.didit.sdk.features.bank.BankResultKind
import me.didit.sdk.features.bank.BankScopes
import me.didit.sdk.features.bank.BankState

// Receipt and unsupported-bank screens of the bank step.
@Composable
private fun ReceiptScreen(
  scope: ColumnScope,
  state: BankState,
  actions: BankActions,
) {
  val institution = state.institution
  val config = state.config
  // A missing config counts as not showing the match result.
  val showMatchResult = config != null && config.showMatchResult
  // The match wording appears only for a Verified result that BankModel.hidesMatch does not hide;
  // otherwise the title, description and result row use the "connected" wording.
  val showsMatch =
    state.resultKind == BankResultKind.Verified &&
      !BankModel.hidesMatch(state.resultKind, showMatchResult, state.resultActions.canContinue)
  val isTypedAccount = state.isTypedAccount()

  val title =
    stringResource(
      if (showsMatch) R.string.didit_bank_success_title else R.string.didit_bank_success_result_connected,
    )

  val story =
    when {
      !showsMatch ->
        connectedDescription(state)
      // A typed account without a mask falls back to the generic description.
      isTypedAccount ->
        state.accountMask?.let {
          stringResource(R.string.didit_bank_success_description_account, it)
        } ?: stringResource(R.string.didit_bank_success_description_generic)
      else ->
        stringResource(R.string.didit_bank_success_description, institution?.name ?: "", state.accountMask ?: "")
          .replace("  ", " ")
    }

  // Order matters: a fallback session that is a typed account or a credential login still gets the
  // no-access note, and any other fallback session gets no note.
  val note =
    when {
      isTypedAccount || state.isCredentialLogin() ->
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
      title = stringResource(R.string.didit_common_continue),
      primary = true,
      action = actions::continueAfterResult,
    )

  scope.BankColumnScreen(title = title, description = story, note = note, buttons = listOf(primary)) {
    BankSectionLabel(text = stringResource(R.string.didit_bank_success_result_label))
    BankRow(
      title = stringResource(if (showsMatch) R.string.didit_bank_success_result else R.string.didit_bank_success_result_connected),
      leading = {
        Row(
          modifier = Modifier.weight(1f),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          bankLogoView(institution)
          Text(
            text = institution?.name ?: "The bank you connected",
            style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = RailColors.primary),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
      },
      checked = true,
    )
    BankSectionLabel(text = stringResource(R.string.didit_bank_success_kept_label), topPadding = 20.dp)
    // A missing config shows a default BankScopes().
    val shared = config?.scopes ?: BankScopes()
    // Fallback and typed-account sessions show only the ownership scopes.
    BankScopeRows(scopes = if (state.usedFallback || isTypedAccount) BankModel.ownershipScopes(shared) else shared)
    // This row depends only on the config flag, not on whether the match wording is shown.
    if (showMatchResult) {
      BankRow(
        title = stringResource(R.string.didit_bank_success_score_and_codes),
        leading = { Icon(Icons.Default.CheckCircle, contentDescription = null) },
      )
    }
  }
}

@Composable
private fun UnsupportedScreen(
  scope: ColumnScope,
  state: BankState,
  actions: BankActions,
) {
  val title = stringResource(R.string.didit_bank_unsupported_title)
  val description =
    stringResource(R.string.didit_bank_unsupported_description, state.institution?.name ?: "")
  val note = sessionOpenNote()
  val withoutBank = continueWithoutBankButton(state, actions)
  // listOfNotNull drops any null entry, so the screen may show one button or none.
  val buttons =
    listOfNotNull(
      continueButton(state, actions),
      if (state.resultActions.continuesWithoutBank) withoutBank else null,
    )

  scope.BankColumnScreen(title = title, description = description, note = note, buttons = buttons) {
    // The label appears if any alternative exists, but the lookup row only appears when choosing
    // another bank is allowed.
    if (state.resultActions.chooseAnotherBank || state.availableFallbacks.isNotEmpty()) {
      BankSectionLabel(text = stringResource(R.string.didit_bank_unsupported_other_ways_label))
      if (state.resultActions.chooseAnotherBank) AccountLookupRow(state, actions)
      FallbackRows(state, actions)
    }
    if (state.resultActions.chooseAnotherBank) {
      BankRow(
        title = stringResource(R.string.didit_bank_choose_another_bank),
        supporting = stringResource(R.string.didit_bank_unsupported_another_bank_description),
        leading = { Icon(Icons.Default.Search, contentDescription = null) },
        emphasized = true,
        action = actions::chooseAnotherBank,
      )
    }
  }
}
