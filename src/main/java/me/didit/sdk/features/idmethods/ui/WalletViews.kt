/*
 * Compose screens for each stage of a wallet sign-in: opening the wallet, waiting for its answer,
 * a platform credential request being processed, in-app personal-code entry with its
 * verification-code step, confirmation, and failure. The caller picks which view to show and
 * passes the payload flags. Each view reads those flags and sends every decision back through the
 * callbacks it is given. Only WalletDirectView keeps state of its own, the typed personal code and
 * phone number. On most screens the caller's optional footer action is added after the screen's
 * own button, and failure titles come from walletFailureTitle, which maps each WalletFailure to a
 * string.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.idmethods.InAppWallet
import me.didit.sdk.features.idmethods.PersonalCodeRule
import me.didit.sdk.features.idmethods.WalletFailure
import me.didit.sdk.models.session.WalletProvider
import me.didit.sdk.ui.components.LabeledField
import me.didit.sdk.ui.components.LiveLine
import me.didit.sdk.ui.components.ProblemAction
import me.didit.sdk.ui.components.ProblemActionStyle
import me.didit.sdk.ui.components.ProblemMark
import me.didit.sdk.ui.components.ProblemScreen
import me.didit.sdk.ui.components.ProblemTone
import me.didit.sdk.ui.components.RunningRing
import me.didit.sdk.ui.components.StepHead
import me.didit.sdk.ui.components.StepNote
import me.didit.sdk.ui.components.StepProgressHeader
import me.didit.sdk.ui.components.StepScreen

/** The wallet that signs in with a phone number as well as the personal code. */
private const val PHONE_WALLET = "mobile_id"

/** Size of the provider mark on the wallet screens. */
private val WALLET_MARK_SIZE = 56.dp

/**
 * The in-app wallet sign-in: the personal code (and phone for [PHONE_WALLET]) until the wallet
 * returns a verification code, then the pick-your-code instructions with a cancel.
 */
@Composable
internal fun WalletDirectView(
    provider: WalletProvider,
    countryCode: String,
    payload: InAppWallet,
    header: @Composable () -> Unit,
    onSignIn: (personalCode: String, phoneNumber: String?) -> Unit,
    onCancel: () -> Unit,
    footerAction: ProblemAction?,
    row: IdMethodCountryRow?,
) {
    // A non-null verification code switches the whole screen from code entry to the pick-your-code
    // step, for both the content and the button row.
    val code = payload.verificationCode
    // Keyed on countryCode, so the rule is looked up again only when the country changes. Null
    // means the country has no rule.
    val rule = remember(countryCode) { PersonalCodeRule.of(countryCode) }
    // Seeded once from the payload. Since remember has no key, a later change to
    // payload.personalCode does not overwrite what the user has typed.
    var personalCode by remember { mutableStateOf(payload.personalCode) }
    // Kept as the MutableState object rather than a delegated var, so the phone field composable
    // can read and write the same state.
    val phoneNumber = remember { mutableStateOf("") }
    val phoneFocus = remember { FocusRequester() }
    // Only the provider whose id equals PHONE_WALLET asks for a phone number. Every other provider
    // needs just the personal code.
    val needsPhone = provider.id == PHONE_WALLET
    // Validation and sign-in both use the normalized code, not the raw text shown in the field.
    val normalized = PersonalCodeRule.normalize(personalCode, countryCode)
    // A country without a rule takes any non-blank code.
    val valid = (rule?.accepts(normalized) ?: normalized.isNotBlank()) &&
        (!needsPhone || phoneNumber.value.isNotBlank())
    // The check is repeated here because the keyboard Done action calls submit directly and skips
    // the button's enabled state. The phone number is sent only for the phone wallet and is null
    // otherwise.
    val submit = { if (valid && !payload.isSubmitting) onSignIn(normalized, phoneNumber.value.takeIf { needsPhone }) }
    // listOfNotNull drops a null footer action, so the row holds one or two buttons.
    val actions = if (code == null) {
        listOfNotNull(
            ProblemAction(
                stringResource(R.string.didit_common_continue),
                ProblemActionStyle.PRIMARY,
                loading = payload.isSubmitting,
                enabled = valid && !payload.isSubmitting,
                onClick = submit,
            ),
            footerAction,
        )
    } else {
        // While a code is shown, the screen's own action is cancel. It is disabled during a
        // running cancel so it cannot be sent twice.
        listOfNotNull(
            ProblemAction(
                stringResource(R.string.didit_common_cancel),
                ProblemActionStyle.SECONDARY,
                loading = payload.isCancelling,
                enabled = !payload.isCancelling,
                onClick = onCancel,
            ),
            footerAction,
        )
    }
    StepScreen(header = header, actions = actions) {
        if (code != null) {
            // PickCodeContent returns a content lambda, which is called here with the current
            // column scope.
            PickCodeContent(provider, row, code, payload)(this)
        } else {
            WalletMark(provider.id, provider.name, size = WALLET_MARK_SIZE)
            StepHead(stringResource(R.string.didit_idm_direct_title, provider.name), stringResource(R.string.didit_idm_direct_body))
            MethodCountryRow(row)
            // With a rule, the label uses the country's own name for the code. With a phone field,
            // the keyboard shows Next, and Done moves focus to the phone field instead of
            // submitting.
            LabeledField(
                label = rule?.localName ?: stringResource(R.string.didit_idm_personal_code),
                value = personalCode,
                onValueChange = { personalCode = it },
                imeAction = if (needsPhone) ImeAction.Next else ImeAction.Done,
                onDone = { if (needsPhone) phoneFocus.requestFocus() else submit() },
            )
            // The returned composable is called at once. It shares phoneNumber, submit and the
            // focus requester with this screen.
            if (needsPhone) WalletDirectPhoneField(phoneNumber, submit, phoneFocus)()
            // The error note sits under the fields, so the user can correct the code and try again
            // on the same screen.
            if (payload.failed) {
                StepNote(stringResource(R.string.didit_idm_direct_error, provider.name), R.drawable.didit_ic_vf_alert, ProblemTone.DANGER, true)
            }
        }
    }
}

/** Before the wallet opens: the provider and an open button, busy until a sign-in URL exists. */
@Composable
internal fun WalletLaunchView(
    provider: WalletProvider,
    launchUrl: String?,
    header: @Composable () -> Unit,
    onOpenWallet: () -> Unit,
    footerAction: ProblemAction?,
    row: IdMethodCountryRow?,
    isPlatformFlow: Boolean = false,
) {
    // A platform credential request needs no URL to proceed.
    val ready = launchUrl != null || isPlatformFlow
    // Until ready, the open button shows loading and cannot be tapped. For example, a null
    // launchUrl outside the platform flow gives loading true and enabled false.
    StepScreen(
        header = header,
        actions = listOfNotNull(
            ProblemAction(
                stringResource(R.string.didit_id_methods_wallet_open, provider.name),
                ProblemActionStyle.PRIMARY,
                loading = !ready,
                enabled = ready,
                onClick = onOpenWallet,
            ),
            footerAction,
        ),
    ) {
        WalletMark(provider.id, provider.name, size = WALLET_MARK_SIZE)
        StepHead(
            stringResource(R.string.didit_idm_launch_title, provider.name),
            stringResource(if (isPlatformFlow) R.string.didit_idm_launch_body_platform else R.string.didit_idm_launch_body),
        )
        MethodCountryRow(row)
    }
}

/** Back from the wallet while its answer is awaited; the wallet can be opened again. */
@Composable
internal fun WalletWaitingView(
    provider: WalletProvider,
    header: @Composable () -> Unit,
    onOpenWallet: (() -> Unit)?,
    footerAction: ProblemAction?,
    row: IdMethodCountryRow?,
    isPlatformFlow: Boolean = false,
    bodyRes: Int? = null,
) {
    // The open-again button appears only when onOpenWallet is given. It uses the secondary style,
    // so waiting stays the main state of the screen.
    StepScreen(
        header = header,
        actions = listOfNotNull(
            onOpenWallet?.let {
                ProblemAction(stringResource(R.string.didit_id_methods_wallet_open, provider.name), ProblemActionStyle.SECONDARY, onClick = it)
            },
            footerAction,
        ),
    ) {
        WalletMark(provider.id, provider.name, size = WALLET_MARK_SIZE)
        // An explicit bodyRes overrides both the platform body and the default body.
        StepHead(
            stringResource(R.string.didit_idm_waiting_title, provider.name),
            stringResource(bodyRes ?: if (isPlatformFlow) R.string.didit_idm_waiting_body_platform else R.string.didit_idm_waiting_body),
        )
        MethodCountryRow(row)
        // A live line shows below the country row while the answer is awaited.
        LiveLine(stringResource(R.string.didit_idm_waiting_line))
    }
}

/** A platform credential request is being answered. */
@Composable
internal fun WalletProcessingView(onClose: (() -> Unit)?) {
    // Without onClose the screen has no actions. Otherwise a ghost cancel button calls onClose.
    ProblemScreen(
        title = stringResource(R.string.didit_idm_processing_title),
        body = stringResource(R.string.didit_idm_processing_body),
        actions = listOfNotNull(
            onClose?.let { ProblemAction(stringResource(R.string.didit_common_cancel), ProblemActionStyle.GHOST, onClick = it) },
        ),
        header = { StepProgressHeader() },
        mark = { RunningRing(size = 48.dp, strokeWidth = 3.dp) },
    )
}

/** The wallet sign-in was confirmed; shown for a moment before the flow moves on. */
@Composable
internal fun WalletConfirmedView(provider: WalletProvider, header: @Composable () -> Unit) {
    // There are no actions, so nothing here moves the flow on. That is left to the caller.
    ProblemScreen(
        title = stringResource(R.string.didit_idm_confirmed_title),
        body = stringResource(R.string.didit_idm_confirmed_body, provider.name),
        actions = emptyList(),
        header = header,
        mark = { ProblemMark(R.drawable.didit_ic_vf_check, ProblemTone.SUCCESS) },
    )
}

/** The failed wallet sign-in; [hidesFooter] drops the footer action. */
@Composable
internal fun WalletFailedView(
    provider: WalletProvider,
    header: @Composable () -> Unit,
    onTryAgain: () -> Unit,
    footerAction: ProblemAction?,
    hidesFooter: Boolean = false,
    isGoogleWallet: Boolean = false,
) {
    // Google Wallet gets its own title and body. Other providers get a title with their name and
    // the generic retry text. Try again is always shown, and the footer is dropped when
    // hidesFooter is true or none was passed.
    ProblemScreen(
        title = if (isGoogleWallet) {
            stringResource(R.string.didit_idm_google_wallet_failed_title)
        } else {
            stringResource(R.string.didit_idm_wallet_failed_title, provider.name)
        },
        body = stringResource(if (isGoogleWallet) R.string.didit_idm_google_wallet_failed_body else R.string.didit_idm_retry_or_other_body),
        actions = listOfNotNull(
            ProblemAction(stringResource(R.string.didit_vf_try_again), ProblemActionStyle.PRIMARY, onClick = onTryAgain),
            footerAction.takeUnless { hidesFooter },
        ),
        header = header,
        mark = { ProblemMark(R.drawable.didit_ic_vf_alert, ProblemTone.DANGER) },
    )
}

/** The in-app wallet sign-in ended without a verification; the title names how. */
@Composable
internal fun InAppWalletFailedView(
    provider: WalletProvider,
    failure: WalletFailure,
    header: @Composable () -> Unit,
    onTryAgain: () -> Unit,
    footerAction: ProblemAction?,
) {
    // Unlike WalletFailedView, the title changes with the failure kind, while the body stays the
    // same retry text.
    ProblemScreen(
        title = walletFailureTitle(failure, provider.name),
        body = stringResource(R.string.didit_idm_retry_or_other_body),
        actions = listOfNotNull(
            ProblemAction(stringResource(R.string.didit_vf_try_again), ProblemActionStyle.PRIMARY, onClick = onTryAgain),
            footerAction,
        ),
        header = header,
        mark = { ProblemMark(R.drawable.didit_ic_vf_alert, ProblemTone.DANGER) },
    )
}

/** The title naming how a sign-in with [name] failed. */
@Composable
internal fun walletFailureTitle(failure: WalletFailure, name: String): String = when (failure) {
    // The when has no else branch, so it compiles only while it covers every WalletFailure value.
    // A new value needs a title here.
    WalletFailure.CANCELLED -> stringResource(R.string.didit_idm_wallet_cancelled_title, name)
    // Only the expired title leaves out the provider name.
    WalletFailure.EXPIRED -> stringResource(R.string.didit_idm_wallet_expired_title)
    WalletFailure.NOT_STARTED -> stringResource(R.string.didit_idm_wallet_not_started_title, name)
    WalletFailure.FAILED -> stringResource(R.string.didit_idm_wallet_failed_title, name)
}
