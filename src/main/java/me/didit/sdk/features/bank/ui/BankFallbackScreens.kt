/*
 * Compose screens for the bank fallback paths: confirming a close name match, entering an account
 * for microdeposits, and confirming the two deposit amounts, plus rows that open account lookup or
 * a fallback and a shared error note. Each screen reads BankState and passes user choices to
 * BankActions. Text typed into a field stays in local remembered state until a button hands it to
 * an action. Submit buttons are enabled only when their inputs check out and the state allows a
 * request, and fields lock while a submission is running.
 */
package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.features.bank.BankDepositInput
import me.didit.sdk.features.bank.BankMethod
import me.didit.sdk.features.bank.BankModel
import me.didit.sdk.features.bank.BankScreen
import me.didit.sdk.features.bank.BankState
import me.didit.sdk.features.bank.bankAmount
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The confirm button is enabled only when both the holder name and the reference name are
 * non-blank. A missing match counts as blank, so with no match the only way forward is choosing a
 * different account.
 */
@Composable
internal fun ColumnScope.CloseMatchScreen(state: BankState, actions: BankActions) {
    val match = state.closeMatch
    BankColumnScreen(
        title = stringResource(R.string.didit_bank_close_title),
        subtitle = stringResource(R.string.didit_bank_close_description),
        null,
        buttons = listOf(
            BankButton(stringResource(R.string.didit_bank_confirm_holder), true, state.isSubmitting,
                !(match?.holderName.isNullOrBlank() || match?.referenceName.isNullOrBlank())) { actions.confirmHolder(true) },
            BankButton(stringResource(R.string.didit_bank_use_different_account), false) { actions.confirmHolder(false) }
        )
    ) {
        // A rounded card that stacks the bank's holder name above the verified name, with a faint
        // divider between them, so the user can compare the two.
        Column(
            Modifier.padding(top = 25.dp).fillMaxWidth().background(ThemeManager.surface2, RoundedCornerShape(ThemeManager.radiusButton * 1.125f)).padding(horizontal = 16.dp, vertical = 4.dp)
        ) {
            // The label names the institution when one is known and falls back to a generic holder
            // label otherwise. A missing match shows an empty value rather than failing.
            CompareName(
                label = state.institution?.let { stringResource(R.string.didit_bank_name_at, it.name) } ?: stringResource(R.string.didit_bank_close_holder_label),
                value = match?.holderName ?: "",
                weight = FontWeight.SemiBold,
                content = { BankMark(state.institution?.name ?: "", state.institution?.logoUrl) }
            )
            HorizontalDivider(color = ThemeManager.primary.copy(alpha = 0.1f))
            CompareName(
                label = stringResource(R.string.didit_bank_verified_name),
                value = match?.referenceName ?: "",
                content = { BankIcon("verified") }
            )
        }
        BankTextNote(stringResource(R.string.didit_bank_close_note))
        FallbackError(state)
    }
}

/**
 * The icon sits in a fixed 26dp box so both label columns start at the same x position whatever
 * the icon's width.
 */
@Composable private fun CompareName(label: String, value: String, weight: FontWeight = FontWeight.Medium, content: @Composable () -> Unit) {
    Row(Modifier.padding(vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(26.dp), contentAlignment = Alignment.Center) { content() }
        Column(Modifier.weight(1f)) { BankSectionLabel(label, 0.dp); Text(value, color = ThemeManager.primary, style = boardText(17.sp, 23.sp, (-0.5).sp, weight), modifier = Modifier.padding(top = 3.dp)) }
    }
}

/**
 * Input is held in remembered state, so it survives recomposition but starts empty again once the
 * screen leaves composition. Sending needs valid input, a submission whose outcome is known, and
 * microdeposits still listed as available.
 */
@Composable internal fun ColumnScope.MicrodepositScreen(state: BankState, actions: BankActions) {
    var input by remember { mutableStateOf(BankDepositInput()) }
    BankColumnScreen(
        title = stringResource(R.string.didit_bank_deposits_title),
        subtitle = stringResource(R.string.didit_bank_deposits_description),
        null,
        buttons = listOf(
            BankButton(stringResource(R.string.didit_bank_send_deposits), true, state.isSubmitting,
                input.isValid && !state.submissionUncertain && "microdeposits" in state.availableFallbacks) { actions.sendDeposits(input) },
            BankButton(stringResource(R.string.didit_bank_choose_another_way), false) { actions.leaveFallback() }
        )
    ) {
        // Each edit replaces the whole input with a copy, so the validity checks below always see
        // the latest account and routing values together.
        BankInput(stringResource(R.string.didit_bank_account_number), input.account, { input = input.copy(account = it) }, enabled = !state.isSubmitting)
        // A routing number is only asked for non-IBAN account numbers
        if (input.account.isNotBlank() && !input.isIban) BankInput(stringResource(R.string.didit_bank_routing_number), input.routing, { input = input.copy(routing = it) }, enabled = !state.isSubmitting)
        BankTextNote(stringResource(R.string.didit_bank_deposits_pending))
        FallbackError(state)
    }
}

/**
 * Both amounts are kept as raw strings and parsed only for the enabled check. For example "0.32"
 * and "" leave the button disabled because the second value parses to null. A null microdeposit
 * state also disables it, because null is not equal to true.
 */
@Composable internal fun ColumnScope.DepositAmountsScreen(state: BankState, actions: BankActions) {
    var first by remember { mutableStateOf("") }; var second by remember { mutableStateOf("") }; val attempts = state.microdeposits?.attemptsLeft
    BankColumnScreen(
        title = stringResource(R.string.didit_bank_amounts_title),
        subtitle = stringResource(R.string.didit_bank_amounts_description, BankModel.displayMask(state.microdeposits?.accountMask) ?: ""),
        null,
        buttons = listOf(BankButton(
            stringResource(R.string.didit_bank_confirm_amounts),
            true,
            state.isSubmitting,
            bankAmount(first) != null && bankAmount(second) != null && state.microdeposits?.canSubmitAmounts == true
        ) { actions.confirmAmounts(first, second) })
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            BankInput(stringResource(R.string.didit_bank_first_amount), first, { first = it }, Modifier.weight(1f), decimal = true, enabled = !state.isSubmitting)
            BankInput(stringResource(R.string.didit_bank_second_amount), second, { second = it }, Modifier.weight(1f), decimal = true, enabled = !state.isSubmitting)
        }
        // The attempts note is hidden whenever the remaining count is unknown, including when
        // there is no microdeposit state at all.
        if (attempts != null) BankTextNote(stringResource(R.string.didit_bank_amounts_attempts, attempts))
        FallbackError(state)
    }
}

/**
 * Renders nothing unless the state allows account lookup. rowPadding lets each caller set the gap
 * above the row.
 */
@Composable internal fun AccountLookupRow(state: BankState, actions: BankActions, rowPadding: Dp = 8.dp) {
    if (!state.canOpenAccountLookup) return
    BankRow(
        stringResource(R.string.didit_bank_lookup_title),
        { BankIcon("lookup") },
        stringResource(R.string.didit_bank_lookup_description),
        showChevron = true,
        paddingTop = rowPadding,
        onClick = actions::openAccountLookup
    )
}

/**
 * Each row appears only when its fallback key is available. The same key is passed to
 * openFallback, so the shown rows and the opened fallbacks stay in step.
 */
@Composable internal fun FallbackRows(state: BankState, actions: BankActions) {
    if ("statement" in state.availableFallbacks) BankRow(stringResource(R.string.didit_bank_statement_title), { BankIcon("upload") }, stringResource(R.string.didit_bank_statement_guidance), showChevron = true) { actions.openFallback("statement") }
    if ("microdeposits" in state.availableFallbacks) BankRow(stringResource(R.string.didit_bank_deposits_label), { BankIcon("bank") }, stringResource(R.string.didit_bank_deposits_guidance), showChevron = true) { actions.openFallback("microdeposits") }
}

/**
 * Shows nothing when there is no fallback error. The order of the branches matters: an uncertain
 * submission overrides any code. For example, "request_failed" while uncertain shows the uncertain
 * text, not the connection message. The statement validation text is used only for codes that no
 * earlier branch matched.
 */
@Composable internal fun FallbackError(state: BankState) {
    val code = state.fallbackError ?: return
    BankTextNote(stringResource(when {
        state.submissionUncertain -> R.string.didit_bank_request_uncertain
        code == "microdeposit_amounts_incorrect" -> R.string.didit_bank_incorrect_amounts
        code in BankMethod.UNAVAILABLE_CODES -> R.string.didit_bank_picker_unavailable
        code == "request_failed" -> R.string.didit_upload_error_connection_failed
        state.screen == BankScreen.STATEMENT -> R.string.didit_upload_error_validation_failed
        else -> R.string.didit_error_default_desc
    }))
}
