package me.didit.sdk.features.phone

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.PhoneVerifyResponse
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.VerificationApi
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.core.utils.PhoneValidator
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.contact.CodeFacts
import me.didit.sdk.features.contact.ContactErrors
import me.didit.sdk.features.contact.ContactFailure
import me.didit.sdk.features.contact.ContactFieldError
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.PhoneAllowedChannels
import me.didit.sdk.models.session.PhoneChannel
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * ViewModel for phone verification.
 * Handles channel selection, send code, verify code, resend, and back navigation.
 * Advances to the next step if the phone is already verified.
 */
class PhoneCoordinator(
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + Job())
) {

    // --- Published state ---

    internal val _phoneNumber = MutableStateFlow("")
    val phoneNumber: StateFlow<String> = _phoneNumber.asStateFlow()

    private val _countryCallingCode = MutableStateFlow("1")
    val countryCallingCode: StateFlow<String> = _countryCallingCode.asStateFlow()

    private val _countryAlpha2Code = MutableStateFlow("US")
    val countryAlpha2Code: StateFlow<String> = _countryAlpha2Code.asStateFlow()

    internal val _selectedChannel = MutableStateFlow(PhoneChannel.SMS)
    val selectedChannel: StateFlow<PhoneChannel> = _selectedChannel.asStateFlow()

    private val _availableChannels = MutableStateFlow(listOf(PhoneChannel.SMS))
    val availableChannels: StateFlow<List<PhoneChannel>> = _availableChannels.asStateFlow()

    internal val _showOTPInput = MutableStateFlow(false)
    val showOTPInput: StateFlow<Boolean> = _showOTPInput.asStateFlow()

    private val _codeSize = MutableStateFlow(6)
    val codeSize: StateFlow<Int> = _codeSize.asStateFlow()

    private val _sendAttempt = MutableStateFlow(0)
    val sendAttempt: StateFlow<Int> = _sendAttempt.asStateFlow()

    internal val _isSendingCode = MutableStateFlow(false)
    val isSendingCode: StateFlow<Boolean> = _isSendingCode.asStateFlow()

    private val _isVerifyingCode = MutableStateFlow(false)
    val isVerifyingCode: StateFlow<Boolean> = _isVerifyingCode.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _errorTitle = MutableStateFlow<String?>(null)
    val errorTitle: StateFlow<String?> = _errorTitle.asStateFlow()

    private val _codeError = MutableStateFlow(false)
    val codeError: StateFlow<Boolean> = _codeError.asStateFlow()

    /** Why the last action failed, or null. */
    private val _failure = MutableStateFlow<ContactFailure?>(null)
    val failure: StateFlow<ContactFailure?> = _failure.asStateFlow()


    /** A wrong code shows an in-field error on the OTP boxes, not a message under the row. */
    private val _showWrongCode = MutableStateFlow(false)
    val showWrongCode: StateFlow<Boolean> = _showWrongCode.asStateFlow()

    /** Attempts and sends left, as the latest code response stated them. */
    private val _facts = MutableStateFlow(CodeFacts())
    val facts: StateFlow<CodeFacts> = _facts.asStateFlow()

    internal val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown.asStateFlow()

    internal val _canResend = MutableStateFlow(true)
    val canResend: StateFlow<Boolean> = _canResend.asStateFlow()

    /** A delivery failure reported while watching the sent code, or null. */
    private val _deliveryFailure = MutableStateFlow<PhoneDeliveryFailure?>(null)
    val deliveryFailure: StateFlow<PhoneDeliveryFailure?> = _deliveryFailure.asStateFlow()

    private var deliveryJob: Job? = null

    /** Phone was pre-filled from session */
    private val _isPhonePreFilled = MutableStateFlow(false)
    val isPhonePreFilled: StateFlow<Boolean> = _isPhonePreFilled.asStateFlow()

    private var countdownJob: Job? = null
    /**
     * This is set by selectCountry, including indirectly when a typed calling code is adopted, and
     * stops geolocation updates.
     */
    internal var userSelectedCountry = false

    /** Callback to complete the step with next step info */
    var onComplete: ((SessionCurrentStep?) -> Unit)? = null

    /** Callback to complete with full response */
    var onResponse: ((NextStepResponse) -> Unit)? = null

    /** Job watching for GeolocationManager country detection */
    private var geoJob: Job? = null

    /**
     * The E.164 number the user confirmed to keep despite a country mismatch.
     * A send counts as confirmed only while the number still matches it.
     */
    private var confirmedNumber: String? = null

    fun start() {
        // Session data is read once here. The geolocation collector keeps these allowed channels,
        // while selectCountry re-reads DiditSdk.
        val data = DiditSdk.sessionStepData
        val allowedChannels = data?.phoneAllowedChannels

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[PhoneCoordinator] start() - " +
                "sessionData: ${data != null}, phoneAllowedChannels: ${allowedChannels != null}, " +
                "countryCount: ${allowedChannels?.countryCount ?: 0}")
        }

        // Watch for GeolocationManager country detection
        geoJob?.cancel()
        // UNDISPATCHED runs the collector at once, so a country already detected is applied before
        // the pre-filled number is parsed below. Once that parse fills the number, later
        // detections are ignored.
        geoJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            GeolocationManager.detectedCountry.collect { country ->
                // Follow the detected country while no number is entered and no country was picked
                if (country == null || userSelectedCountry || _phoneNumber.value.isNotEmpty()) return@collect
                val allowed = allowedChannels?.takeIf { it.hasCountryRestrictions }?.allowedCountryCodes()
                if (allowed == null || country in allowed) {
                    applyCountry(country, allowedChannels)
                }
            }
        }

        // If phone was pre-filled from session, parse country + channels
        val prefilledPhone = data?.phoneNumber

        // An empty pre-filled number is ignored like a missing one.
        if (prefilledPhone != null && prefilledPhone.isNotEmpty()) {
            parsePrefilledPhone(prefilledPhone, allowedChannels)
        }

        // Resolve available channels for the current country
        updateAvailableChannels(allowedChannels)

        // Restore resend countdown if user returns
        restoreCountdown()
    }

    /**
     * Detect the country from a pre-filled E.164 phone. Only the
     * calling-code prefix splits off; the national part is the remainder
     * after it, kept verbatim. PhoneValidator.prefilledCountry may pick a
     * different country sharing that calling code.
     */
    private fun parsePrefilledPhone(phone: String, allowedChannels: PhoneAllowedChannels?) {
        // A number without '+' is ignored, leaving country and number unchanged.
        if (!phone.startsWith("+")) return

        val digits = phone.drop(1)  // remove leading "+"

        // Try calling codes of increasing length (1 → 2 → 3)
        for (length in 1..3) {
            // The "<=" keeps the national part non-empty. For "+14155550100", length 1 gives code
            // "1" and national "4155550100". The first length that maps to a country ends the
            // loop.
            if (digits.length <= length) continue

            val callingCode = digits.substring(0, length)
            val nationalNumber = digits.substring(length)  // remainder, verbatim

            var alpha2 = CountryUtils.callingCodeToAlpha2(callingCode) ?: continue
            // Null means no confinement, either because there is no session data or because the
            // session sets no country restrictions.
            val withinAllowedCountries = if (allowedChannels != null) {
                val allowed = if (allowedChannels.hasCountryRestrictions) {
                    allowedChannels
                } else {
                    null
                }
                allowed?.allowedCountryCodes()
            } else {
                null
            }
            // When prefilledCountry returns null, the country from callingCodeToAlpha2 stands.
            PhoneValidator.prefilledCountry(
                callingCode,
                locationAlpha2 = GeolocationManager.detectedCountry.value,
                baseAlpha2 = _countryAlpha2Code.value,
                allowedCountryCodes = withinAllowedCountries,
            )?.let { alpha2 = it }

            _countryCallingCode.value = callingCode
            _countryAlpha2Code.value = alpha2
            _phoneNumber.value = nationalNumber
            _isPhonePreFilled.value = true
            updateAvailableChannels(allowedChannels)

            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[PhoneCoordinator] Pre-filled phone from session")
            }
            return
        }
    }

    /** Set country and calling code, then update available channels. */
    internal fun applyCountry(alpha2: String, allowedChannels: PhoneAllowedChannels?) {
        _countryAlpha2Code.value = alpha2
        // A country with no known calling code falls back to "1".
        _countryCallingCode.value = CountryUtils.alpha2ToCallingCode(alpha2) ?: "1"
        updateAvailableChannels(allowedChannels)
    }

    /** Update available channels and select a valid channel. */
    private fun updateAvailableChannels(allowedChannels: PhoneAllowedChannels?) {
        if (allowedChannels != null) {
            _availableChannels.value = allowedChannels.channels(_countryAlpha2Code.value)
            _selectedChannel.value = allowedChannels.defaultChannel(_countryAlpha2Code.value)
        } else {
            // Fallback without session data: WhatsApp and SMS
            _availableChannels.value = listOf(PhoneChannel.WHATSAPP, PhoneChannel.SMS)
            _selectedChannel.value = PhoneChannel.WHATSAPP
        }

        // If default channel is not in available list, pick first available
        if (_selectedChannel.value !in _availableChannels.value) {
            // An empty channel list still yields SMS, even though SMS is not in it.
            _selectedChannel.value = _availableChannels.value.firstOrNull() ?: PhoneChannel.SMS
        }
    }

    /**
     * Update the typed phone number. When a number is typed or pasted with a
     * '+' or '00' calling code, the country selector may follow the number.
     */
    fun updatePhoneNumber(phone: String) {
        _phoneNumber.value = phone
        _errorMessage.value = null
        // This may call selectCountry and rewrite the number to its national part. It therefore
        // runs before the failure is cleared.
        adoptTypedCallingCode()
        clearFieldFailure()
    }

    /** The user picked a country themselves. */
    fun selectCountry(alpha2: String) {
        userSelectedCountry = true
        val allowedChannels = DiditSdk.sessionStepData?.phoneAllowedChannels
        applyCountry(alpha2, allowedChannels)
        clearFieldFailure()
    }

    /** Editing the number or country clears a failure tied to them. */
    private fun clearFieldFailure() {
        val current = _failure.value
        if (current is ContactFailure.Field || current is ContactFailure.CountryMismatch) {
            _failure.value = null
        }
    }

    /** The confinement list for snap decisions, or null when nothing is confined. */
    private fun allowedCountryCodes(): List<String>? {
        val allowed = DiditSdk.sessionStepData?.phoneAllowedChannels ?: return null
        if (!allowed.hasCountryRestrictions) return null
        return allowed.allowedCountryCodes()
    }

    /**
     * Follow a '+CC' or '00CC' typed into the number: once the calling code
     * resolves to a country, move the picker there and keep the national
     * part. A pre-filled number is left alone.
     */
    private fun adoptTypedCallingCode() {
        // A number pre-filled from the session is never re-split.
        if (_isPhonePreFilled.value) return

        val typed = _phoneNumber.value.trim()
        val digits: String
        if (typed.startsWith("+")) {
            // For example, "+44 20" gives "4420", and "0044 20" gives "4420" once the "00" is
            // dropped.
            digits = typed.filter(Char::isDigit)
        } else if (typed.startsWith("00")) {
            // The dial-out prefix written as digits
            digits = typed.filter(Char::isDigit).drop(2)
        } else {
            return
        }

        val match = PhoneValidator.splitInternational(digits) ?: return
        val (callingCode, national) = match
        val alpha2 = PhoneValidator.prefilledCountry(
            callingCode,
            locationAlpha2 = null,
            baseAlpha2 = _countryAlpha2Code.value,
            allowedCountryCodes = allowedCountryCodes(),
        ) ?: return

        // selectCountry marks the country as user-chosen, so geolocation stops moving the picker.
        selectCountry(alpha2)
        // This runs after selectCountry so the number keeps only the national digits.
        _phoneNumber.value = national
    }

    /** A country and national number suggested by a country mismatch. */
    data class CountrySuggestion(val alpha2: String, val callingCode: String, val nationalNumber: String)

    /** The suggestion the current failure offers, if it carries a usable one. */
    fun countrySuggestion(): CountrySuggestion? = suggestionOf(_failure.value)

    /**
     * Snapping yields to confinement: a suggestion outside the allowed
     * countries must not be acceptable. Null means no confinement is active.
     */
    fun canUseCountrySuggestion(): Boolean {
        val suggestion = countrySuggestion() ?: return false
        val allowed = allowedCountryCodes() ?: return true
        return suggestion.alpha2 in allowed
    }

    /** Adopt the suggested country and number, then send immediately. */
    fun useCountrySuggestion() {
        val suggestion = countrySuggestion() ?: return
        if (!canUseCountrySuggestion()) return
        selectCountry(suggestion.alpha2)
        // selectCountry clears the CountryMismatch failure through clearFieldFailure, so the
        // sendCode below passes the mismatch guard without confirmNumber.
        _phoneNumber.value = suggestion.nationalNumber
        sendCode()
    }

    /** Keep the typed number, confirmed as-is for the rest of the session. */
    fun keepTypedNumber() {
        if (_failure.value !is ContactFailure.CountryMismatch) return
        // confirmNumber lets sendCode pass the mismatch guard and records this number as
        // confirmed.
        sendCode(confirmNumber = true)
    }

    /** Select a channel */
    fun selectChannel(channel: PhoneChannel) {
        if (!_isSendingCode.value && !_isVerifyingCode.value && channel in _availableChannels.value) {
            _selectedChannel.value = channel
        }
    }

    /** False while a send/verify is in flight or the last response said the send budget is spent. */
    private val canSendCode: Boolean get() {
        if (_isSendingCode.value || _isVerifyingCode.value) return false
        // Only a reported value of zero blocks sending.
        return _facts.value.sendsRemaining != 0
    }

    /** Send or resend on the given channel, selecting it in the same gesture. */
    fun sendOn(channel: PhoneChannel) {
        if (!canSendCode || channel !in _availableChannels.value) return
        // Only the same channel with the code view open counts as a resend. Another channel is a
        // fresh send and ignores the countdown.
        val isResend = _showOTPInput.value && channel == _selectedChannel.value
        // The countdown blocks a resend unless a failure is showing.
        if (isResend && !_canResend.value && _failure.value == null) return
        _selectedChannel.value = channel
        sendCode(isResend = isResend)
    }

    /** The channel a resend would switch to: an available one other than the current. */
    fun otherChannel(): PhoneChannel? =
        otherChannelOf(_selectedChannel.value, _availableChannels.value, _countryAlpha2Code.value)

    /** Whether the current phone number is valid for the selected country */
    fun isValidPhone(): Boolean = PhoneValidator.validate(_phoneNumber.value, _countryCallingCode.value)

    /** Send OTP code to the phone number */
    fun sendCode(
        isResend: Boolean = false,
        // The user has seen the server's prefilled number and keeps it.
        confirmNumber: Boolean = false,
    ) {
        if (_phoneNumber.value.isEmpty() || !canSendCode) return
        // A mismatch sends only after the user has seen and kept that number.
        if (_failure.value is ContactFailure.CountryMismatch && !confirmNumber) return
        if (isResend && !_canResend.value && _failure.value == null) return
        // The validity check comes after the mismatch guard, so an unconfirmed mismatch never
        // turns into a Field error.
        if (!isValidPhone()) {
            _failure.value = ContactFailure.Field(
                ContactFieldError.PHONE_INCOMPLETE,
            )
            return
        }

        // Without a context nothing is sent and no flag changes.
        val context = DiditSdk.applicationContext ?: return
        val phone = PhoneValidator.formatForAPI(_phoneNumber.value, _countryCallingCode.value)
        // The confirmation sticks to the formatted number. Later sends stay confirmed only while
        // the number formats to the same string, so any edit drops it.
        if (confirmNumber) confirmedNumber = phone
        val confirmed = confirmedNumber == phone

        // This is set before launching, so a second tap fails canSendCode straight away instead of
        // starting a parallel request.
        _isSendingCode.value = true

        scope.launch {
            _errorMessage.value = null
            _codeError.value = false
            _showWrongCode.value = false
            _failure.value = null
            // The attempt counts even when the session token turns out to be missing.
            _sendAttempt.value++

            EventService.buttonClicked(
                component = if (isResend) SessionEventComponent.SECONDARY_BUTTON else SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.PHONE_ENTER_CODE,
                buttonText = if (isResend) "Resend" else "Send code"
            )

            val sessionToken = ApiClient.sessionToken
            if (sessionToken == null) {
                // return@launch skips the shared flag reset at the end of this coroutine, so it is
                // cleared here.
                _errorMessage.value = "Session expired"
                _isSendingCode.value = false
                return@launch
            }

            val deviceId = DeviceIdentifier.getDeviceId(context)
            val langCode = DiditSdk.languageCode

            val result: Result<PhoneVerifyResponse> = withContext(Dispatchers.IO) {
                runCatching {
                    // The channel cannot change mid-request, because selectChannel refuses while
                    // _isSendingCode is true.
                    sendCodeResult(sessionToken, phone, langCode, deviceId, confirmed).getOrThrow()
                }
            }
            result.onSuccess { response ->
                if (response.isCodeSent) {
                    _codeSize.value = response.codeSize ?: 6
                    _facts.value = response
                    _showOTPInput.value = true
                    // When resendAfter is absent, the wait is RESEND_DURATION, 60 s.
                    val wait = ContactErrors.secondsUntil(response.resendAfter)
                        ?: RESEND_DURATION
                    startCountdownTimer(wait)
                    // This is stored as wall-clock time, so restoreCountdown can resume the wait
                    // after the user leaves and returns.
                    saveResendAt(wait)
                    watchDelivery()
                    if (SdkLogger.isEnabled) Log.i("DiditSDK", "[PhoneCoordinator] Code sent via ${_selectedChannel.value.displayName}, codeSize=${_codeSize.value}")
                } else if (response.nextStep != null) {
                    // Already verified -- advance to the next step
                    stopWatchingDelivery()
                    val nextStepResponse = NextStepResponse(valid = true, nextStep = response.nextStep, status = response.status)
                    if (SdkLogger.isEnabled) Log.i("DiditSDK", "[PhoneCoordinator] Already verified, next step: ${nextStepResponse.nextStepEnum}")
                    // invoke returns Unit, never null, so onComplete runs only when onResponse is
                    // not set.
                    onResponse?.invoke(nextStepResponse) ?: onComplete?.invoke(nextStepResponse.nextStepEnum)
                }
            }.onFailure { error ->
                handlePostFailure(error, "phone_verify", ContactErrors.phoneSend(error))
            }
            // This runs after either branch. handlePostFailure suspends during step recovery, so
            // the flag stays true until recovery ends.
            _isSendingCode.value = false
        }
    }

    /** Verify OTP code */
    fun verifyCode(code: String) {
        // Only a code of exactly codeSize characters is checked, and never while a send is in
        // flight.
        if (code.length != _codeSize.value || _isVerifyingCode.value || _isSendingCode.value) return
        val context = DiditSdk.applicationContext ?: return

        _isVerifyingCode.value = true
        scope.launch {
            _errorMessage.value = null

            EventService.buttonClicked(
                component = SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.PHONE_VERIFY_CODE,
                buttonText = "Verify"
            )

            val sessionToken = ApiClient.sessionToken
            if (sessionToken == null) {
                // The verifying flag is cleared here because return@launch skips the reset at the
                // end of this coroutine.
                _errorMessage.value = "Session expired"
                _isVerifyingCode.value = false
                return@launch
            }

            val deviceId = DeviceIdentifier.getDeviceId(context)
            val langCode = DiditSdk.languageCode
            // The phone is re-derived from the current fields rather than from the number sent.
            val phone = PhoneValidator.formatForAPI(_phoneNumber.value, _countryCallingCode.value)

            val result: Result<NextStepResponse> = withContext(Dispatchers.IO) {
                runCatching {
                    verifyCodeResult(sessionToken, phone, code, langCode, deviceId).getOrThrow()
                }
            }
            result.onSuccess { response ->
                val next = response.nextStepEnum
                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[PhoneCoordinator] Code verified, next step: $next")
                clearCountdownTimestamp()
                countdownJob?.cancel()
                stopWatchingDelivery()
                onResponse?.invoke(response) ?: onComplete?.invoke(next)
            }.onFailure { error ->
                if (!_showOTPInput.value) return@onFailure
                _codeError.value = (error as? ApiException)?.isRefusedCode == true
                // Keep the previous attempts and sends when the error carries no code facts.
                _facts.value = ContactErrors.codeFacts(error) ?: _facts.value
                handlePostFailure(error, "phone_verify_check", ContactErrors.codeCheck(error))
            }
            _isVerifyingCode.value = false
        }
    }

    /** Resend OTP code */
    fun resendCode() { sendCode(isResend = true) }

    /**
     * Leave once the send budget is spent: advance to the next step the
     * server reports after the phone steps, or show an error when there is none.
     * Disabled while a request is in flight, so a second tap cannot race it.
     */
    fun continueAfterExhaustion() {
        // _isVerifyingCode doubles as the busy flag here, so send and verify are also blocked
        // while this runs.
        if (_failure.value != ContactFailure.SendsExhausted || _isVerifyingCode.value) return
        _isVerifyingCode.value = true
        scope.launch {
            try {
                val exhaustedSteps = arrayOf(
                    SessionCurrentStep.PHONE,
                    SessionCurrentStep.PHONE_VERIFICATION,
                )
                val next = ContactErrors.nextStepAfterExhaustion(exhaustedSteps)
                if (next != null) {
                    clearCountdownTimestamp()
                    countdownJob?.cancel()
                    onComplete?.invoke(next)
                } else {
                    _errorMessage.value = DiditSdk.getLocalizedContext()?.getString(R.string.didit_error_unknown)
                }
            } finally {
                _isVerifyingCode.value = false
            }
        }
    }

    /** Go back from OTP to phone input */
    fun goBackToInput() {
        _showOTPInput.value = false
        stopWatchingDelivery()
        // stopCountdown clears the running timer. restoreCountdown then resumes from the saved
        // timestamp, so going back never shortens or resets the resend wait.
        stopCountdown(canResend = true)
        // Restore countdown -- user is still within the resend window
        restoreCountdown()
        _errorMessage.value = null
        _codeError.value = false
        _showWrongCode.value = false
        _failure.value = null
    }

    /**
     * The error title and _failure are left as they are.
     */
    fun dismissError() { _errorMessage.value = null; _codeError.value = false }

    /**
     * A code's digits changed: an emptied box clears the code error,
     * typing clears the wrong-code flag.
     */
    fun onCodeEdited(code: String) {
        if (code.isEmpty()) {
            _codeError.value = false
        } else {
            _showWrongCode.value = false
        }
    }

    fun formatPhoneForDisplay(): String =
        PhoneValidator.formatForDisplay(_phoneNumber.value, _countryCallingCode.value, _countryAlpha2Code.value)

    fun formattedCountdown(): String = ContactErrors.formatWait(_countdown.value)

    // ---- Delivery watch: polls while the sent code is valid and reports
    // a failed delivery. ---------------

    private fun watchDelivery() {
        stopWatchingDelivery()
        val secondsLeft = ContactErrors.secondsUntil(_facts.value.codeExpiresAt)
            ?: DELIVERY_WATCH_SECONDS
        // The deadline uses elapsedRealtime, so wall-clock changes do not stretch or cut the
        // watch.
        val deadline = SystemClock.elapsedRealtime() + secondsLeft * 1000L
        val context = DiditSdk.applicationContext ?: return
        deliveryJob = scope.launch {
            val deviceId = DeviceIdentifier.getDeviceId(context)
            // The watch ends when the code view closes or the deadline passes.
            while (_showOTPInput.value && SystemClock.elapsedRealtime() < deadline) {
                delay(DELIVERY_POLL_MS)
                // Skip polling while a send is in flight. A successful send calls watchDelivery,
                // which cancels this job and starts a fresh one.
                if (_isSendingCode.value) continue
                // A missing session token ends the watch.
                val sessionToken = ApiClient.sessionToken ?: return@launch
                val failure = withContext(Dispatchers.IO) {
                    // A failed status request counts as no failure, and polling continues.
                    VerificationApi.phoneVerifyStatus(sessionToken, deviceId).getOrNull()?.failure
                }
                if (failure != null) {
                    showDeliveryFailure(failure)
                    return@launch
                }
            }
        }
    }

    private fun stopWatchingDelivery() {
        deliveryJob?.cancel()
        _deliveryFailure.value = null
    }

    internal fun showDeliveryFailure(failure: PhoneDeliveryFailure) {
        _deliveryFailure.value = failure
        when {
            // canRetry enables resend now. A positive retryAfterSeconds waits that long. Anything
            // else disables resend with no countdown.
            failure.canRetry -> stopCountdown(true)
            failure.retryAfterSeconds > 0 -> startCountdownTimer(failure.retryAfterSeconds)
            else -> stopCountdown(false)
        }
        EventService.phoneDeliveryFailed(failure.channel, failure.reason)
    }

    private fun startCountdownTimer(fromSeconds: Int) {
        countdownJob?.cancel()
        // UNDISPATCHED sets canResend to false before this call returns, so a resend check right
        // after startCountdownTimer already sees it blocked.
        countdownJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            _canResend.value = false
            // When fromSeconds is zero or negative the loop is skipped, and the countdown ends at
            // once with resend allowed.
            for (remaining in fromSeconds downTo 1) {
                _countdown.value = remaining
                delay(1000L)
            }
            _countdown.value = 0
            _canResend.value = true
        }
    }

    private fun stopCountdown(canResend: Boolean) {
        countdownJob?.cancel()
        _countdown.value = 0
        _canResend.value = canResend
    }

    private fun saveResendAt(seconds: Int) {
        // seconds * 1000L is computed as Long, so large waits do not overflow Int. Storage errors
        // are swallowed, and the countdown simply goes unpersisted.
        try { DiditSdk.applicationContext?.getSharedPreferences("didit_sdk_phone", Context.MODE_PRIVATE)?.edit()?.putLong(PREFS_KEY_RESEND_AT, System.currentTimeMillis() + seconds * 1000L)?.apply() } catch (_: Exception) {}
    }
    private fun restoreCountdown() {
        try {
            val ctx = DiditSdk.applicationContext ?: return
            val prefs = ctx.getSharedPreferences("didit_sdk_phone", Context.MODE_PRIVATE)
            val resendAt = prefs.getLong(PREFS_KEY_RESEND_AT, 0L)
            // Integer division truncates: 1500 ms left gives 1 s, and 999 ms gives 0, which starts
            // no timer. A missing key reads as 0, which gives a negative value and starts nothing.
            val remaining = ((resendAt - System.currentTimeMillis()) / 1000).toInt()
            if (remaining > 0) startCountdownTimer(remaining)
        } catch (_: Exception) {}
    }
    private fun clearCountdownTimestamp() {
        try { DiditSdk.applicationContext?.getSharedPreferences("didit_sdk_phone", Context.MODE_PRIVATE)?.edit()?.remove(PREFS_KEY_RESEND_AT)?.apply() } catch (_: Exception) {}
    }

    /**
     * Other sets the title and message but never _failure. WrongCode only raises the in-field
     * flag.
     */
    private fun handleError(error: Throwable, failure: ContactFailure) {
        when (failure) {
            // Number and country failures belong to the input: leave the code view.
            is ContactFailure.Field, is ContactFailure.CountryMismatch -> {
                _showOTPInput.value = false
                _failure.value = failure
            }
            ContactFailure.WrongCode -> _showWrongCode.value = true
            ContactFailure.Other -> {
                val context = DiditSdk.getLocalizedContext()
                val apiError = error as? ApiException

                // The title is set only for an incorrect code with a localized context, and
                // cleared otherwise.
                _errorTitle.value = if (apiError?.isIncorrectCode == true && context != null) context.getString(R.string.didit_otp_error_incorrect_title) else null
                _errorMessage.value = if (apiError != null) {
                    when {
                        apiError.isForbidden -> context?.getString(R.string.didit_verification_error_session_expired) ?: "Session expired"
                        apiError.isIncorrectCode -> context?.getString(R.string.didit_otp_error_incorrect_description) ?: apiError.message
                        // HTTP 429 means too many requests and gets the rate-limited message.
                        apiError.statusCode == 429 -> context?.getString(R.string.didit_phone_error_rate_limited) ?: apiError.message
                        else -> apiError.message
                    }
                } else {
                    error.message ?: context?.getString(R.string.didit_error_unknown) ?: "Unknown error"
                }
            }
            else -> _failure.value = failure
        }
    }

    /** After a failed post, advance if the refreshed session moved past the phone steps. */
    private suspend fun handlePostFailure(
        error: Throwable,
        reason: String,
        failure: ContactFailure,
    ) {
        if (!StepRecovery.shouldRecoverAfterPostFailure(error)) {
            handleError(error, failure)
            return
        }
        // PHONE and PHONE_VERIFICATION still mean this screen. They, like a null refresh, fall
        // through to handleError.
        val nextStep = StepRecovery.refreshCurrentStepUntilSuccess(reason)?.currentStep
            // Still on a phone step: nothing to advance to.
            ?.takeIf { it != SessionCurrentStep.PHONE && it != SessionCurrentStep.PHONE_VERIFICATION }
        if (nextStep != null) {
            clearCountdownTimestamp()
            countdownJob?.cancel()
            onComplete?.invoke(nextStep)
        } else {
            handleError(error, failure)
        }
    }

    /**
     * Every job launched on this scope stops. Nothing here recreates the scope.
     */
    fun cleanup() { scope.cancel() }

    companion object {
        /** Default resend wait in seconds */
        private const val RESEND_DURATION = 60

        /** Delivery-watch poll interval */
        const val DELIVERY_POLL_MS = 3_000L

        /** How long the delivery watch runs when the code's expiry is unknown */
        private const val DELIVERY_WATCH_SECONDS = 600

        /** SharedPreferences key for persistent resend countdown */
        private const val PREFS_KEY_RESEND_AT = "resendPhoneCodeAt"

        /** Extract the suggestion a mismatch failure offers: the suggested number split into calling code and national digits. */
        fun suggestionOf(failure: ContactFailure?): CountrySuggestion? {
            val mismatch = failure as? ContactFailure.CountryMismatch ?: return null
            val callingCode = CountryUtils.alpha2ToCallingCode(mismatch.suggestedCountry) ?: return null
            val numberDigits = mismatch.suggestedNumber

            // The prefix check is textual, so a suggested number with spacing or punctuation
            // inside the calling code yields no suggestion.
            if (!numberDigits.startsWith("+$callingCode")) return null
            // For suggestedCountry "GB" with code "44" and number "+44 7911 123456", the national
            // part is "7911123456".
            val national = numberDigits.drop(callingCode.length + 1).filter(Char::isDigit)
            if (national.isEmpty()) return null
            return CountrySuggestion(mismatch.suggestedCountry, callingCode, national)
        }

        /** Fallback order of channels after each selected one. */
        private val ALTERNATIVE_ORDER: Map<PhoneChannel, List<PhoneChannel>> = mapOf(
            PhoneChannel.SMS to listOf(PhoneChannel.WHATSAPP, PhoneChannel.VOICE, PhoneChannel.TELEGRAM, PhoneChannel.VIBER),
            PhoneChannel.WHATSAPP to listOf(PhoneChannel.SMS, PhoneChannel.VOICE, PhoneChannel.TELEGRAM, PhoneChannel.VIBER),
            PhoneChannel.VOICE to listOf(PhoneChannel.WHATSAPP, PhoneChannel.SMS, PhoneChannel.TELEGRAM, PhoneChannel.VIBER),
            PhoneChannel.TELEGRAM to listOf(PhoneChannel.SMS, PhoneChannel.WHATSAPP, PhoneChannel.VOICE, PhoneChannel.VIBER),
            PhoneChannel.VIBER to listOf(PhoneChannel.SMS, PhoneChannel.WHATSAPP, PhoneChannel.VOICE, PhoneChannel.TELEGRAM),
        )

        private val TELEGRAM_FIRST_ALTERNATIVE_ORDER =
            listOf(PhoneChannel.WHATSAPP, PhoneChannel.SMS, PhoneChannel.VOICE, PhoneChannel.VIBER)

        /** The channel a resend would switch to, or null when none is offered in the country. */
        fun otherChannelOf(
            selected: PhoneChannel,
            available: List<PhoneChannel>,
            countryCode: String?,
        ): PhoneChannel? {
            val order = if (selected == PhoneChannel.TELEGRAM && countryCode != null) {
                // Locale.ROOT keeps uppercasing independent of the device locale, as with the
                // Turkish dotless i.
                if (countryCode.uppercase(Locale.ROOT) in PhoneAllowedChannels.TELEGRAM_FIRST_COUNTRIES) {
                    TELEGRAM_FIRST_ALTERNATIVE_ORDER
                } else {
                    // getValue throws for a channel with no entry, so every selectable channel
                    // needs one in ALTERNATIVE_ORDER.
                    ALTERNATIVE_ORDER.getValue(selected)
                }
            } else {
                ALTERNATIVE_ORDER.getValue(selected)
            }
            // For selected SMS with [SMS, VOICE] available, the result is VOICE. It is null when
            // no other channel is available.
            return order.firstOrNull { it != selected && it in available }
        }
    }
}
