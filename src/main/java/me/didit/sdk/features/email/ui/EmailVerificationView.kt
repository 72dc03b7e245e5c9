/*
 * Renders the email verification step, reading every piece of state from the EmailCoordinator
 * flows and sending each user action back to the coordinator. When the coordinator reports a
 * failure, the whole view is replaced by an exhausted or problem screen. Otherwise one scaffold
 * shows either the address field with a send button or, once showOTPInput is true, the code entry.
 * The typed code is kept locally in pendingInput and cleared on going back, dismissing an error or
 * requesting a code after expiry. Verifying hides the soft keyboard before passing the trimmed
 * code to the coordinator.
 */
package me.didit.sdk.features.email.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.contact.ContactErrors
import me.didit.sdk.features.contact.ContactExhaustedScreen
import me.didit.sdk.features.contact.ContactFactRows
import me.didit.sdk.features.contact.ContactFailure
import me.didit.sdk.features.contact.ContactFieldEmphasis
import me.didit.sdk.features.contact.ContactFieldError
import me.didit.sdk.features.contact.ContactFieldNoteTone
import me.didit.sdk.features.contact.ContactFieldScreenScaffold
import me.didit.sdk.features.contact.ContactProblemScreen
import me.didit.sdk.features.contact.ContactProblemTone
import me.didit.sdk.features.contact.ContactRowSpec
import me.didit.sdk.features.contact.ContactRowStyle
import me.didit.sdk.features.contact.OtpCodeInput
import me.didit.sdk.features.email.EmailCoordinator
import me.didit.sdk.ui.components.BottomActionBarScreen
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SdkAlertDialog

/**
 * currentStep is treated as zero-based and shown as currentStep + 1. onClose is passed to every
 * screen variant, while onBack is used only on the address form, because the code view substitutes
 * goBackToInput.
 */
@Composable
internal fun EmailVerificationView(
    coordinator: EmailCoordinator,
    totalSteps: Int,
    currentStep: Int,
    onClose: (() -> Unit)? = null,
    onBack: () -> Unit,
) {
    // Each collected flow triggers recomposition when the coordinator emits, so every branch below
    // reflects the coordinator's latest values.
    val email by coordinator.email.collectAsState()
    val showOTPInput by coordinator.showOTPInput.collectAsState()
    val codeSize by coordinator.codeSize.collectAsState()
    val isLoading by coordinator.isLoading.collectAsState()
    val isVerifyingCode by coordinator.isVerifyingCode.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val errorTitle by coordinator.errorTitle.collectAsState()
    val codeError by coordinator.codeError.collectAsState()
    val showWrongCode by coordinator.showWrongCode.collectAsState()
    val failure by coordinator.failure.collectAsState()
    val countdown by coordinator.countdown.collectAsState()
    val isResendAllowed by coordinator.isResendAllowed.collectAsState()
    val isEmailPreFilled by coordinator.isEmailPreFilled.collectAsState()
    val facts by coordinator.facts.collectAsState()
    // These are passed on as State objects rather than snapshot values, so the content helpers
    // read the current value themselves.
    val emailState = coordinator.email.collectAsState()
    val codeSizeState = coordinator.codeSize.collectAsState()
    val preFilledState = coordinator.isEmailPreFilled.collectAsState()

    // Code typed so far; survives configuration changes.
    var pendingInput by rememberSaveable { mutableStateOf("") }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Because remember has no keys, this is read once when the view enters composition, and later
    // changes to DiditSdk.sessionStepData are not picked up while it stays composed.
    val stepData = remember { DiditSdk.sessionStepData }

    // Null step data makes all three flags false.
    val isSandbox = stepData?.isSandbox == true
    val codeIsAlphanumeric = stepData?.emailAlphanumericCode == true
    val businessEmailOnly = stepData?.onlyCorporateEmailsAllowed == true

    // 1-based position of this step in the flow.
    val stepNumber = currentStep + 1

    // Returns to the address entry and clears the held code; ignored while a request is running.
    val goBackToInput: () -> Unit = {
        if (!isLoading) {
            pendingInput = ""
            coordinator.goBackToInput()
        }
    }

    // Errors raised during code entry appear as a dialog, while on the address form the same
    // message shows up as the note instead. Dismissing the dialog clears the typed code as well as
    // the coordinator's error.
    errorMessage?.takeIf { showOTPInput }?.let { message ->
        val dismiss = {
            pendingInput = ""
            coordinator.dismissError()
        }
        SdkAlertDialog(
            onDismissRequest = dismiss,
            title = { Text(errorTitle ?: stringResource(R.string.didit_verification_error_title)) },
            text = { Text(message) },
            confirmButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.didit_ok)) } },
        )
    }

    // Each failure renders a full-screen takeover instead of the form below.
    when (val currentFailure = failure) {
        // Continuing is handed to the coordinator, and the loading flag is forwarded so this
        // screen can reflect a request in flight.
        ContactFailure.SendsExhausted -> {
            ContactExhaustedScreen(
                currentStep = stepNumber,
                totalSteps = totalSteps,
                onClose = onClose,
                loading = isLoading,
                onContinue = coordinator::continueAfterExhaustion,
            )
            // Returning early skips composing the form. The error dialog above has already been
            // composed by this point and can still appear alongside a takeover.
            return
        }
        // The held input is cleared before a new send is requested, so a later verify cannot reuse
        // characters typed for the expired code.
        ContactFailure.CodeExpired -> {
            ContactProblemScreen(
                currentStep = stepNumber,
                totalSteps = totalSteps,
                onBack = goBackToInput,
                onClose = onClose,
                icon = R.drawable.didit_ic_tr_clock,
                tone = ContactProblemTone.WARNING,
                title = stringResource(R.string.didit_contact_code_expired_title),
                body = stringResource(R.string.didit_contact_code_expired_body),
                actionText = stringResource(R.string.didit_contact_send_new_code),
                onPrimary = {
                    pendingInput = ""
                    coordinator.retrySend()
                },
            )
            return
        }
        // Shows the address that was tried together with its label. The user can edit it through
        // goBackToInput or resend to the same address, and the held code is left as it is.
        ContactFailure.NotSent -> {
            ContactProblemScreen(
                currentStep = stepNumber,
                totalSteps = totalSteps,
                onBack = goBackToInput,
                onClose = onClose,
                icon = R.drawable.didit_ic_feature_email,
                tone = ContactProblemTone.WARNING,
                title = stringResource(R.string.didit_contact_not_sent_title),
                body = stringResource(R.string.didit_contact_not_sent_email),
                tried = email to stringResource(R.string.didit_contact_address_tried),
                triedIcon = R.drawable.didit_ic_feature_email,
                onChange = goBackToInput,
                actionText = stringResource(R.string.didit_contact_try_again),
                onPrimary = { coordinator.retrySend() },
            )
            return
        }
        is ContactFailure.TooManyTries -> {
            // A pre-filled address can only be retried; otherwise offer a different one.
            val retryLabel = if (isEmailPreFilled) {
                R.string.didit_contact_try_again
            } else {
                R.string.didit_contact_use_different_address
            }
            val retry: () -> Unit = if (isEmailPreFilled) coordinator::retrySend else goBackToInput
            // The wait text is used only when the failure carries retryAfterSeconds. For example,
            // 90 is formatted by ContactErrors.formatWait and inserted into the wait string, while
            // null falls back to the generic body. The action is styled as non-primary.
            ContactProblemScreen(
                currentStep = stepNumber,
                totalSteps = totalSteps,
                onBack = goBackToInput,
                onClose = onClose,
                icon = R.drawable.didit_ic_tr_timer,
                tone = ContactProblemTone.NEUTRAL,
                title = stringResource(R.string.didit_contact_too_many_title),
                body = currentFailure.retryAfterSeconds
                    ?.let { stringResource(R.string.didit_contact_too_many_body_wait, ContactErrors.formatWait(it)) }
                    ?: stringResource(R.string.didit_contact_too_many_body),
                actionText = stringResource(retryLabel),
                actionIsPrimary = false,
                onPrimary = retry,
            )
            return
        }
        else -> Unit
    }

    // Only a Field failure reaches this point with an error to show. Any other failure that falls
    // through to here, or no failure at all, leaves fieldError null.
    val fieldError: ContactFieldError? = (failure as? ContactFailure.Field)?.error

    // One scaffold serves both phases, and showOTPInput selects the back target, title, emphasis
    // and body.
    BottomActionBarScreen(
        content = {
            ContactFieldScreenScaffold(
                stepNumber = stepNumber,
                totalSteps = totalSteps,
                onBack = if (showOTPInput) goBackToInput else onBack,
                onClose = onClose,
                iconDrawable = R.drawable.didit_ic_feature_email,
                sandboxBadge = false,
                title = stringResource(
                    if (showOTPInput) R.string.didit_email_input_title else R.string.didit_email_seed_title
                ),
                emphasis = if (showOTPInput) ContactFieldEmphasis.Banner else ContactFieldEmphasis.Note,
                note = when {
                    // The per-field code error takes precedence over the note.
                    codeError != null -> null
                    // During code entry the note is errorMessage, or null when there is none, so
                    // the resend countdown never appears as the note in that phase. The OTP input
                    // receives countdown directly instead.
                    showOTPInput -> errorMessage
                    // On the address form an error outranks the countdown. For example, with no
                    // error and countdown 30, the note shows the formatted 30-second wait.
                    errorMessage != null -> errorMessage
                    countdown > 0 -> stringResource(
                        R.string.didit_contact_resend_timer,
                        ContactErrors.formatWait(countdown),
                    )
                    else -> null
                },
                noteTone = if (errorMessage != null) {
                    // Tone depends on errorMessage alone, so a countdown note is styled as a
                    // warning.
                    ContactFieldNoteTone.ERROR
                } else {
                    ContactFieldNoteTone.WARNING
                },
                fieldError = fieldError,
                body = {
                    if (showOTPInput) {
                        EmailCodeSentContent(codeIsAlphanumeric, goBackToInput, codeSizeState, emailState)()
                        // pendingInput mirrors every edit so that onComplete verifies the latest
                        // code. Resend is enabled only when the coordinator allows it and the
                        // countdown is zero or below.
                        OtpCodeInput(
                            length = codeSize,
                            onCodeChanged = {
                                pendingInput = it
                                coordinator.onCodeEdited(it)
                            },
                            isVerifying = isVerifyingCode,
                            onComplete = {
                                doVerifyCode(keyboardController, coordinator, pendingInput.trim())
                            },
                            error = codeError,
                            onResend = coordinator::resendCode,
                            canResend = isResendAllowed && countdown <= 0,
                            countdown = countdown,
                            isSandbox = isSandbox,
                            onEditAddress = goBackToInput,
                            alphanumeric = codeIsAlphanumeric,
                        )
                    } else {
                        EmailLedeContent(businessEmailOnly, codeSizeState)()
                        // A pre-filled address is read-only. Edits go straight to the coordinator,
                        // and the field switches to its error style only for a Field failure.
                        OutlinedTextField(
                            value = email,
                            onValueChange = coordinator::updateEmail,
                            readOnly = isEmailPreFilled,
                            placeholder = { EmailPlaceholderContent(fieldError)() },
                            trailingIcon = { EmailClearButtonContent(coordinator, emailState, preFilledState)() },
                            isError = fieldError != null,
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The first row's text depends on whether only corporate addresses are
                        // allowed.
                        ContactFactRows(
                            rows = listOf(
                                ContactRowSpec(
                                    stringResource(
                                        if (businessEmailOnly) R.string.didit_contact_fact_business_only
                                        else R.string.didit_contact_fact_business_bonus,
                                    ),
                                    ContactRowStyle.Value,
                                ),
                                ContactRowSpec(stringResource(R.string.didit_contact_fact_data)),
                            ),
                        )
                    }
                },
            )
        },
        bottomBar = {
            if (!showOTPInput) {
                // Shown only on the address form. Sending requires a non-blank address and no
                // running countdown, so a countdown of 5 keeps the button disabled. The label
                // switches to the sending text while isLoading is true.
                PrimaryButton(
                    text = stringResource(
                        if (isLoading) R.string.didit_contact_sending_code else R.string.didit_contact_send_code
                    ),
                    onClick = { coordinator.sendCode() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = email.isNotBlank() && countdown <= 0,
                    loading = isLoading,
                )
            }
        },
    )
}

/**
 * Hides the soft keyboard first, when a controller is available, and then asks the coordinator to
 * verify the code it was given, which the caller has already trimmed.
 */
private fun doVerifyCode(
    keyboardController: SoftwareKeyboardController?,
    coordinator: EmailCoordinator,
    code: String,
) {
    keyboardController?.hide()
    coordinator.verifyCode(code)
}
