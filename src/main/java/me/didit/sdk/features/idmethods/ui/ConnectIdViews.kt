/*
 * Renders each screen of the ConnectID bank sign-in as stateless composables: an intro naming who
 * shares what with whom, the bank list, the waits while a bank opens and while its answer is
 * checked, a failure page and the verified details. Each view takes the shared header, an optional
 * country row and callbacks, and reports taps back through them without holding flow state, so
 * which view shows and in what order is left to the caller. The bank list takes its whole look
 * from the ConnectIdBanks state it is given, and the verified details become rows through
 * identityLabel and identityValue, which drop fields with no value.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.idmethods.ConnectIdBank
import me.didit.sdk.features.idmethods.ConnectIdBanks
import me.didit.sdk.features.idmethods.ConnectIdIntro
import me.didit.sdk.features.idmethods.ConnectIdPresentation
import me.didit.sdk.features.idmethods.IdentityField
import me.didit.sdk.features.idmethods.VerifiedIdentity
import me.didit.sdk.features.idmethods.WalletFailure
import me.didit.sdk.models.session.WalletProvider
import me.didit.sdk.ui.components.LiveLine
import me.didit.sdk.ui.components.ProblemAction
import me.didit.sdk.ui.components.ProblemActionStyle
import me.didit.sdk.ui.components.ProblemMark
import me.didit.sdk.ui.components.ProblemScreen
import me.didit.sdk.ui.components.ProblemTone
import me.didit.sdk.ui.components.RunningRing
import me.didit.sdk.ui.components.StepHead
import me.didit.sdk.ui.components.StepNote
import me.didit.sdk.ui.components.StepScreen
import me.didit.sdk.ui.components.companyName
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

/** The ConnectID intro: what is shared and with whom, before the bank list. */
@Composable
internal fun ConnectIdIntroView(
    header: @Composable () -> Unit,
    onContinue: () -> Unit,
    footerAction: ProblemAction?,
    row: IdMethodCountryRow?,
    provider: WalletProvider,
) {
    // Resolves the parties named on the intro; the body below prefers the provider's own
    // data-sharing text and otherwise fills the templated line with the beneficiary, or with the
    // representative when no beneficiary is set.
    val parties = ConnectIdPresentation.parties(provider, companyName(), null)
    // The when has no else and is used as a value, so every ConnectIdIntro case must pick a title
    // here; a new case stops compilation until one is added.
    val title = when (ConnectIdIntro.from(provider.introTextType)) {
        ConnectIdIntro.DEFAULT -> R.string.didit_idm_cid_intro_title
        ConnectIdIntro.VERIFY_ACCOUNT -> R.string.didit_idm_cid_intro_verify_account
        ConnectIdIntro.SIGN_UP -> R.string.didit_idm_cid_intro_sign_up
        ConnectIdIntro.BANK_DETAILS_PLUS_PERSONAL_INFO -> R.string.didit_idm_cid_intro_bank_details
    }
    // The continue button uses the provider's own label when it has one; listOfNotNull drops
    // footerAction when it is null, leaving continue as the only button.
    StepScreen(
        header = header,
        actions = listOfNotNull(
            ProblemAction(
                ConnectIdPresentation.buttonLabel(provider) ?: stringResource(R.string.didit_idm_cid_continue),
                ProblemActionStyle.PRIMARY,
                onClick = onContinue,
            ),
            footerAction,
        ),
    ) {
        WalletMark(provider.id, provider.name, size = 56.dp)
        StepHead(
            stringResource(title),
            parties.dataSharingDescription
                ?: stringResource(R.string.didit_idm_cid_intro_body, parties.beneficiaryName ?: parties.representativeName),
        )
        MethodCountryRow(row)
        // The no-banking note appears only when the presentation rules say the provider shares no
        // banking details.
        if (ConnectIdPresentation.showsNoBankingInfo(provider)) {
            StepNote(stringResource(R.string.didit_idm_cid_no_banking), R.drawable.didit_ic_vf_info)
        }
    }
}

/** The bank list: loading, failed (retry or close), or the banks to pick from. */
@Composable
internal fun ConnectIdBanksView(
    state: ConnectIdBanks,
    header: @Composable () -> Unit,
    onSelect: (bankId: String) -> Unit,
    onRetry: () -> Unit,
    onClose: () -> Unit,
    footerAction: ProblemAction?,
    row: IdMethodCountryRow?,
    provider: WalletProvider,
) {
    // Failed replaces the whole screen with a problem page, and the return keeps the StepScreen
    // below from drawing as well; the buttons run retry first, then any footer action, then a
    // ghost close.
    if (state is ConnectIdBanks.Failed) {
        ProblemScreen(
            title = stringResource(R.string.didit_idm_cid_banks_failed_title),
            body = stringResource(R.string.didit_idm_retry_or_other_body),
            actions = listOfNotNull(
                ProblemAction(stringResource(R.string.didit_vf_try_again), ProblemActionStyle.PRIMARY, onClick = onRetry),
                footerAction,
                ProblemAction(stringResource(R.string.didit_common_close), ProblemActionStyle.GHOST, onClick = onClose),
            ),
            header = header,
            mark = { ProblemMark(R.drawable.didit_ic_vf_alert, ProblemTone.DANGER) },
        )
        return
    }
    // The only action here is the optional footer one, because a bank is picked by tapping its row
    // rather than by a button.
    StepScreen(header = header, actions = listOfNotNull(footerAction)) {
        StepHead(stringResource(R.string.didit_idm_cid_banks_title), stringResource(R.string.didit_idm_cid_banks_body, provider.name))
        MethodCountryRow(row)
        // Failed has already returned above, so the else branch covers every state that is not
        // Ready and shows a loading line; a Ready list with no banks shows a note instead of rows.
        when (state) {
            is ConnectIdBanks.Ready -> if (state.banks.isEmpty()) {
                StepNote(stringResource(R.string.didit_idm_cid_banks_empty), R.drawable.didit_ic_vf_info)
            } else {
                state.banks.forEach { bank ->
                    // Once a bank is chosen every row is locked; the chosen one shows progress.
                    BankRow(bank, chosen = state.chosen == bank.id, enabled = state.chosen == null) { onSelect(bank.id) }
                }
            }
            else -> LiveLine(stringResource(R.string.didit_common_loading))
        }
    }
}

/**
 * A bordered, full-width bank row. When enabled is false the click is switched off, so after one
 * bank is chosen no second tap can start another; the weighted name pushes the progress ring to
 * the row's end, and only the chosen row shows it.
 */
@Composable
private fun BankRow(bank: ConnectIdBank, chosen: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .border(1.dp, FlowColors.current.line, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(bank.name, style = FlowType.rowTitle, color = FlowColors.current.heading, modifier = Modifier.weight(1f))
        if (chosen) RunningRing(size = 20.dp, strokeWidth = 2.dp)
    }
}

/** The chosen bank is being opened. */
@Composable
internal fun ConnectIdOpeningView(header: @Composable () -> Unit, row: IdMethodCountryRow?) {
    // No actions are offered while the bank opens, so the header is the only way out of this
    // screen.
    StepScreen(header = header, actions = emptyList()) {
        StepHead(stringResource(R.string.didit_idm_cid_opening_title), stringResource(R.string.didit_idm_cid_opening_body))
        MethodCountryRow(row)
        LiveLine(stringResource(R.string.didit_common_loading))
    }
}

/** Back from the bank while its answer is checked. */
@Composable
internal fun ConnectIdCheckingView(bank: ConnectIdBank?, header: @Composable () -> Unit, row: IdMethodCountryRow?) {
    // The title names the chosen bank, or a generic your-bank phrase when no bank is known.
    StepScreen(header = header, actions = emptyList()) {
        StepHead(
            stringResource(R.string.didit_idm_cid_checking_title, bank?.name ?: stringResource(R.string.didit_idm_cid_your_bank)),
            stringResource(R.string.didit_idm_cid_checking_body),
        )
        MethodCountryRow(row)
        LiveLine(stringResource(R.string.didit_idm_waiting_line))
    }
}

/** The ConnectID sign-in failed: try again, pick another bank, or the footer action. */
@Composable
internal fun ConnectIdFailedView(
    failure: WalletFailure,
    bank: ConnectIdBank?,
    header: @Composable () -> Unit,
    onTryAgain: () -> Unit,
    onChooseAnotherBank: () -> Unit,
    footerAction: ProblemAction?,
) {
    // The title comes from walletFailureTitle with the bank's name or the same generic fallback;
    // the buttons run try again, then choose another bank, then any footer action.
    ProblemScreen(
        title = walletFailureTitle(failure, bank?.name ?: stringResource(R.string.didit_idm_cid_your_bank)),
        body = stringResource(R.string.didit_idm_retry_or_other_body),
        actions = listOfNotNull(
            ProblemAction(stringResource(R.string.didit_vf_try_again), ProblemActionStyle.PRIMARY, onClick = onTryAgain),
            ProblemAction(stringResource(R.string.didit_idm_cid_another_bank), ProblemActionStyle.SECONDARY, onClick = onChooseAnotherBank),
            footerAction,
        ),
        header = header,
        mark = { ProblemMark(R.drawable.didit_ic_vf_alert, ProblemTone.DANGER) },
    )
}

/** The details the bank verified, one row per present field, then continue. */
@Composable
internal fun ConnectIdVerifiedView(
    identity: VerifiedIdentity?,
    header: @Composable () -> Unit,
    onContinue: () -> Unit,
    provider: WalletProvider,
) {
    StepScreen(
        header = header,
        actions = listOf(ProblemAction(stringResource(R.string.didit_common_continue), ProblemActionStyle.PRIMARY, onClick = onContinue)),
    ) {
        ProblemMark(R.drawable.didit_ic_vf_check, ProblemTone.SUCCESS)
        StepHead(stringResource(R.string.didit_idm_confirmed_title), stringResource(R.string.didit_idm_confirmed_body, provider.name))
        // The details box is drawn only when an identity with at least one field is present.
        if (identity != null && identity.fields.isNotEmpty()) {
            Column(modifier = Modifier.fillMaxWidth().border(1.dp, FlowColors.current.line, RoundedCornerShape(12.dp))) {
                // A field whose value resolves to null is skipped through return@forEach, so only
                // fields with a value get a row.
                identity.fields.forEach { field ->
                    val value = identityValue(identity, field) ?: return@forEach
                    // ConnectIdVerifiedRow hands back a composable, and the trailing () runs it
                    // here.
                    ConnectIdVerifiedRow(field, identityLabel(field), value)()
                }
            }
        }
    }
}

/**
 * Every IdentityField needs a label string here; the when has no else, so a new field will not
 * compile until it gets one.
 */
private fun identityLabel(field: IdentityField): Int = when (field) {
    IdentityField.NAME -> R.string.didit_id_methods_field_full_name
    IdentityField.BIRTH -> R.string.didit_id_methods_field_date_of_birth
    IdentityField.ADDRESS -> R.string.didit_data_review_field_address
    IdentityField.PHONE -> R.string.didit_idm_cid_field_phone
    IdentityField.EMAIL -> R.string.didit_idm_cid_field_email
    IdentityField.BANK -> R.string.didit_idm_cid_field_bank
}

/** The shown value of [field]; a bank account is its name, BSB and masked number. */
private fun identityValue(identity: VerifiedIdentity, field: IdentityField): String? = when (field) {
    IdentityField.NAME -> identity.fullName
    IdentityField.BIRTH -> identity.dateOfBirth
    IdentityField.ADDRESS -> identity.address
    IdentityField.PHONE -> identity.phoneNumber
    IdentityField.EMAIL -> identity.email
    // Joins whichever of name, BSB and masked number are present with " · ", for example "J
    // Smith", null and "****1234" give "J Smith · ****1234"; when all three are null the empty
    // join becomes null, so the bank row is skipped.
    IdentityField.BANK -> identity.bankAccount?.let { bank ->
        listOfNotNull(bank.accountName, bank.bsb, bank.maskedAccountNumber).joinToString(" · ").ifEmpty { null }
    }
}
