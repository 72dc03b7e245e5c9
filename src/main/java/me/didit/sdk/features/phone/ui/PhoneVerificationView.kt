/*
 * Renders the phone verification step as a Compose screen driven by a PhoneCoordinator. It
 * collects the coordinator's state flows, keeps only the typed code and two picker flags locally,
 * and passes number, country, channel, send and verify actions back to coordinator methods. Each
 * composition runs in a fixed order: the error dialog over code entry, the country and channel
 * pickers, and then any whole-screen failure, which returns early. Otherwise a
 * BottomActionBarScreen shows number entry or code entry, depending on showOTPInput. PhoneField,
 * ChannelChoice and PhoneDeliveryAlert are private building blocks used only by that screen.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.PhoneValidator
import me.didit.sdk.features.contact.ContactCodeBlock
import me.didit.sdk.features.contact.ContactCountryNotice
import me.didit.sdk.features.contact.ContactErrors
import me.didit.sdk.features.contact.ContactExhaustedScreen
import me.didit.sdk.features.contact.ContactFailure
import me.didit.sdk.features.contact.ContactHeading
import me.didit.sdk.features.contact.ContactHint
import me.didit.sdk.features.contact.ContactInlineError
import me.didit.sdk.features.contact.ContactLinkLine
import me.didit.sdk.features.contact.ContactProblemScreen
import me.didit.sdk.features.contact.ContactProblemTone
import me.didit.sdk.features.contact.ContactResendLines
import me.didit.sdk.features.contact.SmsConsentCaption
import me.didit.sdk.features.contact.needsSmsConsentCaption
import me.didit.sdk.features.contact.text
import me.didit.sdk.features.phone.PhoneCoordinator
import me.didit.sdk.features.phone.PhoneDeliveryFailure
import me.didit.sdk.features.phone.SmsUserConsentEffect
import me.didit.sdk.features.phone.components.ChannelSelector
import me.didit.sdk.features.phone.components.PhoneCountryPicker
import me.didit.sdk.features.phone.components.channelIconRes
import me.didit.sdk.features.phone.components.label
import me.didit.sdk.features.poa.ui.InfoNote
import me.didit.sdk.models.session.PhoneChannel
import me.didit.sdk.ui.components.BottomActionBarScreen
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Test tag of the phone delivery alert. */
const val PHONE_DELIVERY_ALERT_TAG = "phone_delivery_alert"

/**
 * Test tag for the small label that PhoneField raises above the number once the field is focused
 * or filled. That label clears its semantics, so tests find it by this tag and not by its text.
 */
const val PHONE_FIELD_LABEL_TAG = "phone_field_label"

/** Phone number entry and code verification screen. */
@Composable
internal fun PhoneVerificationView(
    coordinator: PhoneCoordinator,
    totalFeatures: Int,
    stepIndex: Int,
    onClose: (() -> Unit)? = null,
    onBack: () -> Unit,
) {
    // Every coordinator flow is collected here, so a change in any of them recomposes the screen.
    // A few derived values are read by calling the coordinator during composition: the other
    // channel, the display number, the country suggestion and the countdown text.
    val phoneNumber by coordinator.phoneNumber.collectAsState()
    val countryCallingCode by coordinator.countryCallingCode.collectAsState()
    val countryAlpha2Code by coordinator.countryAlpha2Code.collectAsState()
    val selectedChannel by coordinator.selectedChannel.collectAsState()
    val availableChannels by coordinator.availableChannels.collectAsState()
    val showOTPInput by coordinator.showOTPInput.collectAsState()
    val codeSize by coordinator.codeSize.collectAsState()
    val sendAttempt by coordinator.sendAttempt.collectAsState()
    val isSendingCode by coordinator.isSendingCode.collectAsState()
    val isVerifyingCode by coordinator.isVerifyingCode.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val errorTitle by coordinator.errorTitle.collectAsState()
    val codeError by coordinator.codeError.collectAsState()
    val showWrongCode by coordinator.showWrongCode.collectAsState()
    val failure by coordinator.failure.collectAsState()
    val countdown by coordinator.countdown.collectAsState()
    val canResend by coordinator.canResend.collectAsState()
    val isPhonePreFilled by coordinator.isPhonePreFilled.collectAsState()
    val facts by coordinator.facts.collectAsState()
    val deliveryFailure by coordinator.deliveryFailure.collectAsState()

    // The typed code is the only verification input the view owns. rememberSaveable keeps it
    // across configuration changes, while the two picker flags below go back to closed. It is
    // cleared by toEntry, by the error dialog's dismiss, and by the resend and expired-code
    // actions, so an old code is not shown against a newly sent one.
    var otpCode by rememberSaveable { mutableStateOf("") }
    // Picker visibility is local, unsaved state. This view sets these flags back to false only in
    // the pickers' onDismiss callbacks.
    var showCountryPicker by remember { mutableStateOf(false) }
    var showChannelSelector by remember { mutableStateOf(false) }

    // The controller can be null when no software keyboard is available, so the Done handler calls
    // it with a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current

    // Back to the number entry, clearing the typed code; ignored while a
    // send or verify is in flight.
    val toEntry: () -> Unit = {
        if (!isSendingCode && !isVerifyingCode) {
            // The code is cleared before the coordinator goes back to number entry, so the code
            // boxes start empty if a later send shows them again.
            otpCode = ""
            coordinator.goBackToInput()
        }
    }

    // remember without keys reads DiditSdk.sessionStepData once while this screen stays in
    // composition. A later change to that value is not seen here.
    val session = remember { DiditSdk.sessionStepData }
    // A missing session counts as not sandbox, so the SMS User Consent effect below can still run.
    val isSandbox = session?.isSandbox == true
    // The country list is recomputed only when the remembered session changes.
    val countries = remember(session) {
        val allowed = session?.phoneAllowedChannels
        // When the session's phone settings have country restrictions, only allowedCountryCodes()
        // are offered. For example, a session limited to two countries gives a picker with just
        // those two. With no settings or no restrictions, the first element of every CountryUtils
        // pair is used, which is the form the picker's allowedCountryCodes takes.
        if (allowed != null && allowed.hasCountryRestrictions) allowed.allowedCountryCodes()
        else CountryUtils.allCountriesWithCallingCodes.map { it.first }
    }

    // SMS User Consent only applies to codes sent by SMS.
    if (!isSandbox && sendAttempt > 0 && selectedChannel == PhoneChannel.SMS) {
        // The effect is composed only after the first send (sendAttempt > 0), outside sandbox, and
        // only while SMS is the selected channel. It receives sendAttempt and codeSize. A
        // candidate code is ignored while verification runs, so it cannot replace the code being
        // checked. The callback reads isVerifyingCode.value directly and not the collected
        // snapshot, so it sees the value at the moment the code arrives, not the one captured at
        // composition.
        SmsUserConsentEffect(sendAttempt, codeSize) { candidate ->
            if (!coordinator.isVerifyingCode.value) otpCode = candidate
        }
    }

    // The modal error appears only over code entry. On number entry the same errorMessage is shown
    // inline further down. Tapping OK and dismissing outside the dialog both run the same lambda,
    // which clears the typed code and then calls dismissError.
    if (errorMessage != null && showOTPInput) {
        val dismiss: () -> Unit = {
            otpCode = ""
            coordinator.dismissError()
        }
        // The title falls back to the generic verification error string when the coordinator sets
        // no errorTitle.
        SdkAlertDialog(
            onDismissRequest = dismiss,
            confirmButton = {
                TextButton(onClick = dismiss) { Text("OK") }
            },
            title = { Text(errorTitle ?: stringResource(R.string.didit_verification_error_title)) },
            text = { Text(errorMessage.orEmpty()) },
        )
    }

    // The picker gets the session-filtered list. Choosing a country calls selectCountry, and
    // closing is left to the picker's onDismiss.
    if (showCountryPicker) {
        PhoneCountryPicker(
            allowedCountryCodes = countries,
            selectedAlpha2 = countryAlpha2Code,
            onSelect = { alpha2 -> coordinator.selectCountry(alpha2) },
            onDismiss = { showCountryPicker = false },
        )
    }
    // The selector lists availableChannels. It is opened only from ChannelChoice's Change link,
    // which appears when there are three or more channels.
    if (showChannelSelector) {
        ChannelSelector(
            channels = availableChannels,
            selectedChannel = selectedChannel,
            onSelect = { channel ->
                coordinator.selectChannel(channel)
            },
            onDismiss = { showChannelSelector = false },
        )
    }

    // The alternative delivery channel, if any, offered as a fallback.
    val otherChannel = coordinator.otherChannel()
    // This formatted number is shown on the not-sent screen as the number tried, and in the
    // code-entry subtitle, where tapping it returns to number entry.
    val displayNumber = coordinator.formatPhoneForDisplay()

    // Failure states take over the whole screen.
    when (val f = failure) {
        // Each of the four handled failures fills the whole screen and returns from this
        // composable, so nothing after the when is composed. Because failure is collected state,
        // clearing it in the coordinator recomposes back into the normal screen. Any other failure
        // value, such as Field or CountryMismatch, falls through to else and is handled inline by
        // the normal screen.
        ContactFailure.SendsExhausted -> {
            // stepIndex is zero-based and the header is one-based. For example, stepIndex 0 with
            // totalFeatures 3 shows step 1 of 3. The same +1 is used by every branch and by
            // FeatureStepsHeader.
            ContactExhaustedScreen(
                currentStep = stepIndex + 1,
                totalSteps = totalFeatures,
                onClose = onClose,
                loading = isVerifyingCode,
                onContinue = { coordinator.continueAfterExhaustion() },
            )
            // Returning inside a composable only ends this composition pass. The next change to
            // failure composes the screen again from the top.
            return
        }
        // The code expired: offer a new one on the same channel.
        ContactFailure.CodeExpired -> {
            // The primary action clears the typed code before sending again on the channel already
            // selected. Back goes through toEntry, so it does nothing while a send or verification
            // is in flight.
            ContactProblemScreen(
                currentStep = stepIndex + 1,
                totalSteps = totalFeatures,
                onClose = onClose,
                onBack = toEntry,
                icon = R.drawable.didit_ic_tr_clock,
                tone = ContactProblemTone.WARNING,
                title = stringResource(R.string.didit_contact_code_expired_title),
                body = stringResource(R.string.didit_contact_code_expired_body),
                actionText = stringResource(R.string.didit_contact_send_new_code),
                onPrimary = {
                    otpCode = ""
                    coordinator.sendOn(selectedChannel)
                },
            )
            return
        }
        // The code wasn't sent: retry, change the number or use the other channel.
        ContactFailure.NotSent -> {
            // The not-sent screen repeats the number that was tried, offers a retry on the same
            // channel and a change-number link through toEntry, and, when the coordinator reports
            // another channel, offers that channel as a text action.
            ContactProblemScreen(
                currentStep = stepIndex + 1,
                totalSteps = totalFeatures,
                onClose = onClose,
                onBack = toEntry,
                icon = channelIconRes(selectedChannel),
                tone = ContactProblemTone.WARNING,
                title = stringResource(R.string.didit_contact_not_sent_title),
                body = when {
                    // The body is chosen from otherChannel. With no other channel there is
                    // phone-only wording. With VOICE it suggests a call. For any other channel
                    // that channel's label is put into the message.
                    otherChannel == null ->
                        stringResource(R.string.didit_contact_not_sent_phone)
                    otherChannel == PhoneChannel.VOICE ->
                        stringResource(R.string.didit_contact_not_sent_phone_call)
                    else -> stringResource(
                        R.string.didit_contact_not_sent_phone_other,
                        otherChannel.label(),
                    )
                },
                tried = displayNumber to stringResource(R.string.didit_contact_number_tried),
                triedIcon = R.drawable.didit_ic_feature_phone,
                onChange = toEntry,
                actionText = stringResource(R.string.didit_contact_try_again),
                onPrimary = { coordinator.sendOn(selectedChannel) },
                // The other channel, if any, is offered as an escape.
                textAction = when {
                    // textAction, textActionIcon and onTextAction all come from otherChannel, so
                    // they are either all null or all set. The inner lambda captures the non-null
                    // channel it was built from.
                    otherChannel == null -> null
                    otherChannel == PhoneChannel.VOICE ->
                        stringResource(R.string.didit_contact_call_me)
                    else -> stringResource(
                        R.string.didit_contact_send_by_channel,
                        otherChannel.label(),
                    )
                },
                textActionIcon = otherChannel?.let { channelIconRes(it) },
                onTextAction = otherChannel?.let { { coordinator.sendOn(it) } },
            )
            return
        }
        is ContactFailure.TooManyTries -> {
            // The body includes the wait time only when the failure carries retryAfterSeconds,
            // formatted by ContactErrors.formatWait. Otherwise the general too-many body is used.
            // A prefilled number cannot be edited, because PhoneField is disabled for it, so the
            // primary action retries the same channel. A typed number instead sends the user back
            // to enter a different one.
            ContactProblemScreen(
                currentStep = stepIndex + 1,
                totalSteps = totalFeatures,
                onClose = onClose,
                onBack = toEntry,
                icon = R.drawable.didit_ic_tr_timer,
                tone = ContactProblemTone.NEUTRAL,
                title = stringResource(R.string.didit_contact_too_many_title),
                body = f.retryAfterSeconds?.let {
                    stringResource(R.string.didit_contact_too_many_body_wait, ContactErrors.formatWait(it))
                } ?: stringResource(R.string.didit_contact_too_many_body),
                actionText = stringResource(
                    if (isPhonePreFilled) R.string.didit_contact_try_again
                    else R.string.didit_contact_use_different_number,
                ),
                actionLoading = false,
                onPrimary = if (isPhonePreFilled) {
                    { coordinator.sendOn(selectedChannel) }
                } else {
                    // toEntry is passed as is, so taps do nothing while a send or verification is
                    // in flight.
                    toEntry
                },
            )
            return
        }
        else -> Unit
    }
    // Only a Field failure carries an inline field error. Any other failure gives null, which
    // keeps the field's border and placeholder out of the error colour.
    val phoneFieldError = (failure as? ContactFailure.Field)?.error

    // The bottom bar has content only on number entry. Code entry has no bottom button, and
    // verification starts from the code block's onComplete.
    BottomActionBarScreen(
        bottomBar = {
            if (!showOTPInput) {
                // The label switches to the sending text while a request is in flight, alongside
                // the button's loading state.
                val titleRes = if (isSendingCode) {
                    R.string.didit_contact_sending_code
                } else {
                    R.string.didit_contact_send_code
                }
                // Sending needs a non-blank number, a countdown that is zero or below, and no
                // country-mismatch failure. For example, a countdown of 30 keeps the button
                // disabled until the coordinator counts it down to 0.
                PrimaryButton(
                    text = stringResource(titleRes),
                    onClick = { coordinator.sendCode() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = phoneNumber.isNotBlank() && countdown <= 0 &&
                        failure !is ContactFailure.CountryMismatch,
                    loading = isSendingCode,
                )
                // SMS consent caption for calling codes that need it.
                if (needsSmsConsentCaption(countryCallingCode)) {
                    // Whether the consent caption appears depends only on the current calling
                    // code, not on the selected channel.
                    SmsConsentCaption()
                }
            }
        },
        content = {
            FeatureStepsHeader(
                step = stepIndex + 1,
                totalSteps = totalFeatures,
                onBack = if (showOTPInput) toEntry else null,
                onClose = onClose,
            )
            if (!showOTPInput) {
                // Phone number entry
                ContactHeading(
                    title = stringResource(R.string.didit_contact_phone_title),
                    subtitle = {
                        Text(
                            text = if (codeSize > 0) {
                                // With a positive codeSize the subtitle states the code length.
                                // For example, 6 is formatted into the string. With 0 or below,
                                // the fallback text without a count is used.
                                stringResource(R.string.didit_contact_phone_subtitle, codeSize)
                            } else {
                                stringResource(R.string.didit_contact_phone_subtitle_fallback)
                            },
                            style = DiditTypography.caption,
                            color = ThemeManager.secondary,
                        )
                    },
                )
                // The field is read-only while a code is being sent or when the number was
                // prefilled. hasError comes only from a Field failure, not from errorMessage. Done
                // hides the keyboard first and then asks the coordinator to send.
                PhoneField(
                    phone = phoneNumber,
                    callingCode = countryCallingCode,
                    alpha2 = countryAlpha2Code,
                    hasError = phoneFieldError != null,
                    enabled = !isSendingCode && !isPhonePreFilled,
                    onChange = { coordinator.updatePhoneNumber(it) },
                    onCountryClick = { showCountryPicker = true },
                    onDone = {
                        keyboardController?.hide()
                        coordinator.sendCode()
                    },
                )

                // A number that looks like another country's offers a switch;
                // otherwise the field error or the general error is shown.
                val suggestion = coordinator.countrySuggestion()
                // At most one message shows below the field. A country suggestion takes priority
                // over the field error, and the field error takes priority over the general error.
                // For example, if a suggestion and a field error exist together, only the
                // suggestion notice is shown.
                when {
                    suggestion != null -> {
                        // The notice shows the typed number formatted with the current country.
                        // When the coordinator allows using the suggestion, it also shows the
                        // suggested national number formatted with the suggested calling code and
                        // country. Use and keep both go back to the coordinator.
                        ContactCountryNotice(
                            countryName = CountryUtils.getCountryName(suggestion.alpha2),
                            useLabel = if (coordinator.canUseCountrySuggestion()) {
                                PhoneValidator.formatForDisplay(
                                    suggestion.nationalNumber,
                                    suggestion.callingCode,
                                    suggestion.alpha2,
                                )
                            } else {
                                // When canUseCountrySuggestion is false the notice gets no use
                                // label, but still shows the typed number and the keep action.
                                null
                            },
                            typedNumber = PhoneValidator.formatForDisplay(
                                phoneNumber,
                                countryCallingCode,
                                countryAlpha2Code,
                            ),
                            useEnabled = !isSendingCode,
                            onUse = { coordinator.useCountrySuggestion() },
                            onKeep = { coordinator.keepTypedNumber() },
                        )
                    }
                    // The current calling code is passed to the error's text, so the message is
                    // built for the country now selected.
                    phoneFieldError != null -> {
                        ContactInlineError(
                            text = phoneFieldError.text(countryCallingCode),
                            modifier = Modifier.testTag("contact_field_error"),
                        )
                    }
                    // On number entry the general error is shown inline. On code entry the same
                    // errorMessage opens the dialog above instead.
                    errorMessage != null -> {
                        ContactInlineError(text = errorMessage.orEmpty())
                    }
                }

                // Sandbox sessions show a note under the field. The same check turns off SMS User
                // Consent.
                if (isSandbox) {
                    Spacer(Modifier.height(DiditDimensions.spacingSM))
                    InfoNote(text = stringResource(R.string.didit_sandbox_any_value_phone))
                }

                // Fixed gap between the message area and the channel choice, present in every
                // state of the number entry.
                Spacer(Modifier.height(DiditDimensions.spacingXL))

                // Delivery channel
                ChannelChoice(
                    availableChannels = availableChannels,
                    selectedChannel = selectedChannel,
                    enabled = !isSendingCode,
                    onSelect = { channel -> coordinator.selectChannel(channel) },
                    onOpenSelector = { showChannelSelector = true },
                )
            } else {
                // Code entry
                ContactHeading(
                    title = stringResource(R.string.didit_contact_code_title),
                    subtitle = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The subtitle is five Texts in a Row, so only the number is tappable
                            // and drawn in the primary colour. The two single-space Texts supply
                            // the gaps, because the Row adds no spacing between its children.
                            Text(
                                text = stringResource(R.string.didit_contact_code_subtitle_prefix),
                                style = DiditTypography.caption,
                                color = ThemeManager.secondary,
                            )
                            Text(
                                text = " ",
                                style = DiditTypography.caption,
                                color = ThemeManager.secondary,
                            )
                            // Tapping the number goes through toEntry, so it is ignored while a
                            // send or verification is running.
                            Text(
                                text = displayNumber,
                                style = DiditTypography.caption,
                                color = ThemeManager.primary,
                                modifier = Modifier.clickable { toEntry() },
                            )
                            Text(
                                text = " ",
                                style = DiditTypography.caption,
                                color = ThemeManager.secondary,
                            )
                            Text(
                                text = stringResource(R.string.didit_contact_code_subtitle_suffix),
                                style = DiditTypography.caption,
                                color = ThemeManager.secondary,
                            )
                        }
                    },
                )

                // A failed delivery shows an alert with retry and change-number links.
                deliveryFailure?.let {
                    // The alert's action label is chosen in order. If a resend is allowed, it is a
                    // retry label, or "call me again" for an unanswered call. Otherwise, if a
                    // countdown is running, it is a "call again in" or "resend in" label with the
                    // formatted time. Otherwise an unanswered call still gets "call me again", and
                    // any other case gets no action. The action is enabled only when resending is
                    // allowed and nothing is in flight.
                    PhoneDeliveryAlert(
                        failure = it,
                        actionLabel = when {
                            canResend -> stringResource(
                                if (it.wasUnanswered) {
                                    R.string.didit_contact_call_me_again
                                } else {
                                    R.string.didit_contact_try_again
                                },
                            )
                            // The countdown wording follows the selected channel. For example,
                            // VOICE with 20 seconds left gives the "call again in" text, disabled,
                            // while any other channel gives "resend in".
                            countdown > 0 -> {
                                val isCall = selectedChannel == PhoneChannel.VOICE
                                stringResource(
                                    if (isCall) {
                                        R.string.didit_phone_call_again_in
                                    } else {
                                        R.string.didit_phone_resend_in
                                    },
                                    coordinator.formattedCountdown(),
                                )
                            }
                            // This label is reached only when resending is not allowed and no
                            // countdown runs, so it is shown disabled.
                            it.wasUnanswered -> stringResource(
                                R.string.didit_contact_call_me_again,
                            )
                            else -> null
                        },
                        actionEnabled = canResend && !isSendingCode && !isVerifyingCode,
                        onTryAgain = {
                            otpCode = ""
                            coordinator.sendOn(selectedChannel)
                        },
                        onChangeNumber = toEntry,
                    )
                }

                // Each edit updates the local code and is reported to onCodeEdited. Verification
                // starts only from onComplete with the code it hands over. Entry is numeric and
                // unmasked, codeLength follows codeSize, and the tries left and the wrong-code
                // state come from the coordinator.
                ContactCodeBlock(
                    code = otpCode,
                    onCodeChange = { entered ->
                        otpCode = entered
                        coordinator.onCodeEdited(entered)
                    },
                    codeLength = codeSize,
                    characters = false,
                    masked = false,
                    isChecking = isVerifyingCode,
                    isBusy = isSendingCode,
                    isEnabled = true,
                    isWrong = showWrongCode,
                    triesLeft = facts.attemptsRemaining,
                    useCallLabel = selectedChannel == PhoneChannel.VOICE,
                    onComplete = { coordinator.verifyCode(it) },
                )

                // Sandbox note for the code step, centred under the code boxes.
                if (isSandbox) {
                    Spacer(Modifier.height(DiditDimensions.spacingSM))
                    InfoNote(
                        text = stringResource(R.string.didit_sandbox_any_value_phone_code),
                        centered = true,
                    )
                }

                // The resend lines are built only when there is no delivery alert, so a single
                // retry control is shown at a time.
                if (deliveryFailure == null) {
                    // The coordinator's canResend flag decides only whether a countdown label is
                    // passed. For example, canResend false with a countdown of 45 passes the
                    // formatted countdown, and canResend true passes null. The canResend argument
                    // below means only that nothing is in flight.
                    val resendLabel = when {
                        canResend -> null
                        countdown > 0 -> coordinator.formattedCountdown()
                        else -> null
                    }
                    // The other-channel lambda is always passed, but it sends only when a fallback
                    // channel exists. Without one the link label is null. The typed code is
                    // cleared before either kind of resend.
                    val callFallback = otherChannel

                    // Resend lines are hidden while the delivery alert is shown.
                    ContactResendLines(
                        countdown = resendLabel,
                        secondsLeft = facts.sendsRemaining,
                        canResend = !isSendingCode && !isVerifyingCode,
                        onResend = {
                            otpCode = ""
                            coordinator.resendCode()
                        },
                        otherChannelLink = callFallback?.label(),
                        onOtherChannel = {
                            otpCode = ""
                            callFallback?.let { coordinator.sendOn(it) }
                        },
                        isCallFlow = selectedChannel == PhoneChannel.VOICE,
                        otherIsCall = otherChannel == PhoneChannel.VOICE,
                    )
                }
                // Codes delivered through another app need a hint to open it.
                if (selectedChannel != PhoneChannel.SMS &&
                    selectedChannel != PhoneChannel.VOICE
                ) {
                    // For channels other than SMS and VOICE, the hint names the selected channel's
                    // label as the place where the code arrives.
                    ContactHint(
                        text = stringResource(
                            R.string.didit_contact_open_app,
                            selectedChannel.label(),
                        ),
                    )
                }
                // Warn against sharing the code.
                ContactHint(
                    text = stringResource(R.string.didit_contact_do_not_share),
                    icon = R.drawable.didit_ic_tr_lock,
                )
            }
        },
    )
}

/**
 * Shows why delivery failed, with a row of links under it. The message is a polite live region, so
 * accessibility services announce it when it appears without interrupting other speech.
 */
@Composable
private fun PhoneDeliveryAlert(
    failure: PhoneDeliveryFailure,
    actionLabel: String?,
    actionEnabled: Boolean,
    onTryAgain: () -> Unit,
    onChangeNumber: () -> Unit,
) {
    // The tag lets tests check that the alert replaces the resend lines. The bottom padding
    // separates it from the code boxes.
    Column(
        modifier = Modifier
            .testTag(PHONE_DELIVERY_ALERT_TAG)
            .padding(bottom = DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
    ) {
        // Only two messages exist, picked by wasUnanswered: no answer for an unanswered call, and
        // unreachable for any other failure.
        ContactInlineError(
            stringResource(
                if (failure.wasUnanswered) {
                    R.string.didit_contact_delivery_no_answer
                } else {
                    R.string.didit_contact_delivery_unreachable
                },
            ),
            Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
        // The change-number link is always shown and always enabled. The retry link appears only
        // with a label and follows actionEnabled. For example, an unanswered call shows retry then
        // change number, and any other failure shows change number then retry.
        Row(horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG)) {
            // Held as a composable lambda, so the same link can go before or after the retry link
            // without repeating its arguments.
            val changeNumberLink: @Composable () -> Unit = {
                ContactLinkLine(
                    null,
                    stringResource(R.string.didit_contact_change_number),
                    true,
                    onChangeNumber,
                )
            }
            // An unanswered call puts the retry first; otherwise the number change leads.
            if (!failure.wasUnanswered) {
                changeNumberLink()
            }
            if (actionLabel != null) {
                ContactLinkLine(null, actionLabel, actionEnabled, onTryAgain)
            }
            if (failure.wasUnanswered) {
                changeNumberLink()
            }
        }
    }
}

/**
 * Draws a bordered row with a country button, a thin divider and the number input. Its only local
 * state is focus, which, together with whether text is present, decides if the placeholder sits
 * inside the field or is raised as a small label.
 */
@Composable
private fun PhoneField(
    phone: String,
    callingCode: String,
    alpha2: String,
    hasError: Boolean,
    enabled: Boolean,
    onChange: (String) -> Unit,
    onCountryClick: () -> Unit,
    onDone: () -> Unit,
) {
    val shape = RoundedCornerShape(DiditDimensions.radiusPanel)
    // Set from the text field's onFocusChanged. It is not saved, so after recreation the field
    // starts unfocused.
    var isFocused by remember { mutableStateOf(false) }
    // The placeholder moves up into a label once the field is focused or filled.
    val labelRaised = isFocused || phone.isNotEmpty()
    // Border colour precedence is error, then focus, then idle. For example, a focused field with
    // a Field error still draws the error colour.
    val borderColor = if (hasError) {
        DiditColors.error
    } else if (isFocused) {
        ThemeManager.accentText
    } else {
        ThemeManager.line
    }
    // IntrinsicSize.Min gives the row a measured height, so the country button and divider can
    // fill it with fillMaxHeight. The 52 dp minimum keeps the field tall even when the label is
    // not raised.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .heightIn(min = 52.dp)
            .border(1.dp, borderColor, shape)
            .background(ThemeManager.background, shape),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Country selector: flag, calling code and a dropdown arrow.
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .clickable(enabled = enabled, role = Role.Button, onClick = onCountryClick)
                .padding(horizontal = DiditDimensions.spacingMD),
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The flag view receives the alpha2 code in lower case. For example, "US" becomes
            // "us".
            RemoteFlagView(alpha2.lowercase(), modifier = Modifier.size(20.dp))
            // The calling code is forced left-to-right, so right-to-left locales still show "+"
            // before the digits.
            Text(
                text = "+$callingCode",
                color = ThemeManager.primary,
                style = DiditTypography.body.copy(textDirection = TextDirection.Ltr),
            )
            // The arrow carries the content description for the whole country button. The flag and
            // code beside it have none.
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = stringResource(R.string.didit_contact_choose_country),
                modifier = Modifier.size(16.dp),
                tint = ThemeManager.secondary,
            )
        }
        // The divider is inset by vertical padding, so it does not touch the border. It uses a
        // half-transparent error colour when the field has an error.
        Box(
            Modifier
                .padding(vertical = DiditDimensions.spacingMD)
                .width(1.dp)
                .fillMaxHeight()
                .background(
                    if (hasError) DiditColors.error.copy(alpha = 0.5f) else ThemeManager.line,
                ),
        )
        // weight(1f) gives the input all the width left after the country button and divider.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
        ) {
            val placeholder = stringResource(R.string.didit_phone_placeholder)
            // The raised label is drawn only for sighted users. Its semantics are cleared because
            // the text field already carries the placeholder as its contentDescription, which
            // avoids announcing it twice.
            if (labelRaised) {
                Text(
                    text = placeholder,
                    modifier = Modifier
                        .testTag(PHONE_FIELD_LABEL_TAG)
                        .clearAndSetSemantics { },
                    color = if (hasError || isFocused) borderColor else ThemeManager.secondary,
                    style = DiditTypography.smallCaption.copy(fontSize = 12.sp, lineHeight = 16.sp),
                )
            }
            // Raw text is passed straight to onChange, with no filtering or formatting here. The
            // phone keyboard with a Done action sends through onDone.
            BasicTextField(
                value = phone,
                onValueChange = onChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { isFocused = it.isFocused }
                    .semantics { contentDescription = placeholder },
                enabled = enabled,
                textStyle = DiditTypography.body.copy(
                    color = ThemeManager.primary,
                    fontSize = 15.sp,
                    textDirection = TextDirection.Ltr,
                    lineHeight = 20.sp,
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { onDone() }),
                singleLine = true,
                cursorBrush = SolidColor(ThemeManager.button1),
                decorationBox = { innerTextField ->
                    Box {
                        // When the label is not raised, the placeholder is drawn behind the input
                        // in the same Box. Once the field is focused or filled, it moves to the
                        // label above.
                        if (!labelRaised) {
                            Text(
                                text = placeholder,
                                modifier = Modifier.clearAndSetSemantics { },
                                color = if (hasError) DiditColors.error else ThemeManager.secondary,
                                style = DiditTypography.body.copy(fontSize = 15.sp, lineHeight = 20.sp),
                            )
                        }
                        // decorationBox has to call innerTextField for the editable text to
                        // appear. Calling it after the placeholder puts the input on top.
                        innerTextField()
                    }
                },
            )
        }
    }
}

/**
 * Lays out the channel choice by channel count. With zero or one channel it shows a sentence. With
 * two it shows radio tiles. With three or more it shows the selected channel and a Change link
 * that opens the full selector.
 */
@Composable
private fun ChannelChoice(
    availableChannels: List<PhoneChannel>,
    selectedChannel: PhoneChannel,
    enabled: Boolean,
    onSelect: (PhoneChannel) -> Unit,
    onOpenSelector: () -> Unit,
) {
    // An empty list also takes this branch. The sentence still names selectedChannel.
    if (availableChannels.size <= 1) {
        // A single channel: just say how the code comes.
        val text = if (selectedChannel == PhoneChannel.VOICE) {
            // VOICE has its own call wording. Every other channel puts its label into a general
            // "comes by" sentence.
            stringResource(R.string.didit_contact_code_comes_by_call)
        } else {
            stringResource(R.string.didit_contact_code_comes_by, selectedChannel.label())
        }
        Text(
            text = text,
            color = ThemeManager.secondary,
            style = DiditTypography.body,
        )
    } else if (availableChannels.size == 2) {
        // Two channels: side-by-side radio tiles.
        Text(
            text = stringResource(R.string.didit_contact_send_by).uppercase(),
            color = ThemeManager.secondary,
            style = DiditTypography.smallCaption,
        )
        // Fixed gap between the upper-case heading and the tiles.
        Spacer(Modifier.height(DiditDimensions.spacingMD))
        // IntrinsicSize.Min, together with fillMaxHeight on each tile, makes both tiles the same
        // height even if one label wraps. selectableGroup groups them as one radio group for
        // accessibility.
        Row(
            modifier = Modifier
                .height(IntrinsicSize.Min)
                .selectableGroup(),
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        ) {
            for (channel in availableChannels) {
                // The selected tile is found by equality with selectedChannel and is shown with
                // the surface2 background and a thicker primary border.
                val selected = channel == selectedChannel
                val shape = RoundedCornerShape(DiditDimensions.radiusPanel)
                // Tapping a tile calls onSelect even if it is already selected, and taps are
                // ignored while a send is in flight.
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .heightIn(min = 52.dp)
                        .background(
                            if (selected) ThemeManager.surface2 else ThemeManager.background,
                            shape,
                        )
                        .border(
                            if (selected) 1.5.dp else 1.dp,
                            if (selected) ThemeManager.primary else ThemeManager.line,
                            shape,
                        )
                        .selectable(
                            selected = selected,
                            enabled = enabled,
                            role = Role.RadioButton,
                            onClick = { onSelect(channel) },
                        )
                        .padding(
                            horizontal = DiditDimensions.spacingSM,
                            vertical = DiditDimensions.spacingMD,
                        ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon has no description because the label next to it names the channel.
                    Icon(
                        painter = painterResource(channelIconRes(channel)),
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = ThemeManager.primary,
                    )
                    Spacer(Modifier.width(DiditDimensions.spacingSM))
                    // weight(1f) lets the centred label take the rest of the tile after the icon
                    // and spacer.
                    Text(
                        text = channel.label(),
                        modifier = Modifier.weight(1f),
                        color = ThemeManager.primary,
                        textAlign = TextAlign.Center,
                        style = DiditTypography.body,
                    )
                }
            }
        }
    } else {
        // More channels: show the selected one with a link to the selector.
        val shape = RoundedCornerShape(DiditDimensions.radiusPanel)
        // Summary row for three or more channels. It has no selection semantics itself, and
        // changing the channel goes through the selector opened by the link.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, ThemeManager.line, shape)
                .padding(DiditDimensions.spacingLG),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed 32 dp box, so the icon sits on a small rounded surface.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .background(
                        ThemeManager.surface2,
                        RoundedCornerShape(DiditDimensions.radiusSmall),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(channelIconRes(selectedChannel)),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = ThemeManager.primary,
                )
            }
            Spacer(Modifier.width(DiditDimensions.spacingMD))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.didit_contact_send_by),
                    color = ThemeManager.secondary,
                    style = DiditTypography.caption,
                )
                Text(
                    text = selectedChannel.label(),
                    color = ThemeManager.primary,
                    style = DiditTypography.bodyMedium,
                )
            }
            // The Change link follows enabled, so the selector cannot be opened while a code is
            // being sent.
            Text(
                text = stringResource(R.string.didit_contact_change),
                modifier = Modifier
                    .clickable(enabled = enabled, role = Role.Button, onClick = onOpenSelector)
                    .padding(DiditDimensions.spacingSM),
                color = ThemeManager.accentText,
                style = DiditTypography.body,
            )
        }
    }
}
