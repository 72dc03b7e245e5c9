/*
 * Runs the email verification flow: the user's address is sent to VerificationApi.emailVerify, a
 * code is requested, and the code typed in is checked with emailVerifyCheck. All UI state lives in
 * MutableStateFlows, which are changed from coroutines on the injected scope (Main by default).
 * Network calls move to Dispatchers.IO and resume on that scope. _isLoading is set before each
 * launch and acts as the shared busy guard, so overlapping sends, verifies and exhaustion
 * continues are dropped. Every request failure goes through handlePostFailure. It either advances
 * via StepRecovery or passes to handleError, which chooses which error flow to fill. cleanup
 * cancels the scope, so the coordinator is not reusable afterwards.
 */
package me.didit.sdk.features.email

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.VerificationApi
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.contact.CodeFacts
import me.didit.sdk.features.contact.ContactErrors
import me.didit.sdk.features.contact.ContactFailure
import me.didit.sdk.features.contact.ContactFieldError
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Coordinator for email verification.
 * User enters email -> API sends a code -> user enters the code -> the code is verified.
 */
class EmailCoordinator(
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main + Job())
) {
    /** When non-null, the coordinator fires this with the step response INSTEAD of navigating
     *  with [onComplete]. When null it falls back to [onComplete]. */
    var onResponse: ((NextStepResponse) -> Unit)? = null

    // State flows
    private val _email = MutableStateFlow("")
    /**
     * Raw address as typed, or the session value written by start; sends and verifies read it at
     * call time.
     */
    val email: StateFlow<String> = _email.asStateFlow()

    /**
     * Switches the screen between email entry and code entry; set true only after a code was sent,
     * reset by goBackToInput or a Field failure.
     */
    private val _showOTPInput = MutableStateFlow(false)
    val showOTPInput: StateFlow<Boolean> = _showOTPInput.asStateFlow()

    /**
     * Expected code length, default 6, replaced by the send response's codeSize; verifyCode
     * silently ignores any code of another length, e.g. 6 digits when this is 4.
     */
    private val _codeSize = MutableStateFlow(6)
    val codeSize: StateFlow<Int> = _codeSize.asStateFlow()

    /**
     * Busy flag for sendCode, verifyCode and continueAfterExhaustion; it is set before the
     * coroutine starts, so a second tap on the main thread returns early.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isVerifyingCode = MutableStateFlow(false)
    val isVerifyingCode: StateFlow<Boolean> = _isVerifyingCode.asStateFlow()

    /**
     * System-level error text; cleared by updateEmail, dismissError, goBackToInput and at the
     * start of each request.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /** Incorrect-code error title — backend-signalled only. */
    private val _errorTitle = MutableStateFlow<String?>(null)
    /**
     * Written only in the Other branch of handleError.
     */
    val errorTitle: StateFlow<String?> = _errorTitle.asStateFlow()

    /**
     * True only when a verify failure is an ApiException with isRefusedCode; cleared when the code
     * field is emptied, on new sends, dismissError and goBackToInput.
     */
    private val _codeError = MutableStateFlow(false)
    val codeError: StateFlow<Boolean> = _codeError.asStateFlow()

    /** Formatted state for the current blocked/error step. Screen maps it to text + editability. */
    private val _failure = MutableStateFlow<ContactFailure?>(null)
    /**
     * Field failures are cleared as soon as the email is edited; other kinds stay until the next
     * send or goBackToInput. A non-null value also lets a resend bypass the countdown.
     */
    val failure: StateFlow<ContactFailure?> = _failure.asStateFlow()

    private val _showWrongCode = MutableStateFlow(false)
    /**
     * Raised only by the WrongCode branch of handleError and lowered once the user types a
     * non-empty code.
     */
    val showWrongCode: StateFlow<Boolean> = _showWrongCode.asStateFlow()

    /** Code-entry facts (such as the remaining sends) for the code screen. */
    private val _facts = MutableStateFlow(CodeFacts())
    /**
     * Replaced by the whole send response when a code is sent, or by ContactErrors.codeFacts after
     * a failed verify; sendsRemaining == 0 blocks further sends.
     */
    val facts: StateFlow<CodeFacts> = _facts.asStateFlow()

    // Resend countdown — populated from the response's resendAfter.
    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown.asStateFlow()

    private val _isResendAllowed = MutableStateFlow(true)
    /**
     * Starts true so the first send is not gated; it turns false during a countdown and true again
     * when it reaches 0.
     */
    val isResendAllowed: StateFlow<Boolean> = _isResendAllowed.asStateFlow()

    /**
     * Only one countdown runs at a time; it is cancelled on restart and whenever the flow leaves
     * the email step.
     */
    private var countdownJob: Job? = null

    val isValidEmail: Boolean
        get() = _email.value.matches(Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}"))

    private val _isEmailPreFilled = MutableStateFlow(false)
    /**
     * Set only by start and never reset here.
     */
    val isEmailPreFilled: StateFlow<Boolean> = _isEmailPreFilled.asStateFlow()

    // Callbacks
    var onComplete: ((SessionCurrentStep?) -> Unit)? = null

    fun start() {
        val sessionEmail = DiditSdk.sessionStepData?.email
        if (sessionEmail.isNullOrEmpty() || sessionEmail.length <= 4) return
        _email.value = sessionEmail
        _isEmailPreFilled.value = true
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[EmailCoordinator] Pre-filled email from session")
    }

    /**
     * Edits clear only the transient message; _codeError and _showWrongCode keep their values.
     */
    fun updateEmail(email: String) {
        _email.value = email
        _errorMessage.value = null
        // Clear the field-validation panel so it
        // follows the edited field; sticky backend errors are kept.
        if (_failure.value is ContactFailure.Field) _failure.value = null
    }

    /**
     * Guards run in order: empty or busy, no sends left, resend during countdown, then format. The
     * resend gate is skipped when a failure is showing, so a retry after an error is not held back
     * by the timer.
     */
    fun sendCode(isResend: Boolean = false) {
        if (_email.value.isEmpty() || _isLoading.value) return
        // Client guard only — stop once the backend reports no sends remaining.
        if (_facts.value.sendsRemaining == 0) return
        if (isResend && !_isResendAllowed.value && _failure.value == null) return
        if (!isValidEmail) {
            _failure.value = ContactFailure.Field(ContactFieldError.EMAIL_INVALID)
            return
        }

        // Without an application context it returns before setting _isLoading, so nothing visible
        // changes.
        val context = DiditSdk.applicationContext ?: return
        _isLoading.value = true

        scope.launch {
            _errorMessage.value = null
            _codeError.value = false
            _showWrongCode.value = false
            _failure.value = null

            EventService.buttonClicked(
                component = if (isResend) SessionEventComponent.SECONDARY_BUTTON
                            else SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.EMAIL_ENTER_CODE,
                buttonText = if (isResend) "Resend" else "Send code"
            )

            // A missing token ends the attempt with a literal message and leaves the screen as it
            // was.
            val sessionToken = ApiClient.sessionToken ?: run {
                _errorMessage.value = "Session expired"
                _isLoading.value = false
                return@launch
            }
            val deviceId = DeviceIdentifier.getDeviceId(context)
            val language = DiditSdk.languageCode

            val result = withContext(Dispatchers.IO) {
                VerificationApi.emailVerify(
                    sessionToken, _email.value,
                    language, deviceId
                )
            }

            // A success with neither isCodeSent nor nextStep changes nothing but the loading flag.
            result.onSuccess { response ->
                if (response.isCodeSent) {
                    _codeSize.value = response.codeSize ?: 6
                    _facts.value = response
                    _showOTPInput.value = true
                    // Uses the server's resendAfter converted to seconds, or 60 when that
                    // conversion returns null.
                    startCountdownTimer(ContactErrors.secondsUntil(response.resendAfter) ?: RESEND_DURATION)
                    if (SdkLogger.isEnabled) Log.i("DiditSDK", "[EmailCoordinator] Code sent, codeSize=${_codeSize.value}")
                } else if (response.nextStep != null) {
                    // User already verified — synthesize a NextStepResponse
                    val nsr = NextStepResponse(
                        valid = true,
                        nextStep = response.nextStep,
                        status = response.status
                    )
                    if (SdkLogger.isEnabled) Log.i("DiditSDK", "[EmailCoordinator] Already verified, next step: ${nsr.nextStepEnum}")
                    // onResponse?.invoke yields null only when onResponse is unset, so onComplete
                    // runs only in that case.
                    onResponse?.invoke(nsr) ?: onComplete?.invoke(nsr.nextStepEnum)
                }
            }.onFailure { error ->
                handlePostFailure(error, "email_verify", ContactErrors.emailSend(error))
            }

            // Reached after success or after handlePostFailure, which may have suspended for a
            // step refresh.
            _isLoading.value = false
        }
    }

    /**
     * A length mismatch returns silently; the send flow's codeSize decides what counts as
     * complete.
     */
    fun verifyCode(code: String) {
        if (code.length != _codeSize.value || _isLoading.value) return

        val context = DiditSdk.applicationContext ?: return
        _isLoading.value = true
        _isVerifyingCode.value = true

        scope.launch {
            _errorMessage.value = null

            EventService.buttonClicked(
                component = SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.EMAIL_VERIFY_CODE,
                buttonText = "Verify"
            )

            val sessionToken = ApiClient.sessionToken ?: run {
                _errorMessage.value = "Session expired"
                _isLoading.value = false
                _isVerifyingCode.value = false
                return@launch
            }
            val deviceId = DeviceIdentifier.getDeviceId(context)
            val language = DiditSdk.languageCode

            val result = withContext(Dispatchers.IO) {
                VerificationApi.emailVerifyCheck(
                    sessionToken, _email.value, code,
                    language, deviceId
                )
            }

            result.onSuccess { verifyCheckResult ->
                val nextStep = verifyCheckResult.nextStepEnum
                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[EmailCoordinator] Code verified, next step: $nextStep")
                // The resend timer has no further use once the step is done.
                countdownJob?.cancel()
                onResponse?.invoke(verifyCheckResult) ?: onComplete?.invoke(nextStep)
            }.onFailure { error ->
                if (_showOTPInput.value) {
                    // Flag the code as erroneous only when the backend refused this code.
                    val refused = error is ApiException && error.isRefusedCode
                    _codeError.value = refused
                    // A null result keeps the previous facts.
                    ContactErrors.codeFacts(error)?.let { _facts.value = it }
                    handlePostFailure(error, "email_verify_check", ContactErrors.codeCheck(error))
                }
            }

            _isLoading.value = false
            _isVerifyingCode.value = false
        }
    }

    fun resendCode() = sendCode(isResend = true)

    /**
     * Runs only while the failure is exactly SendsExhausted; finally clears the busy flag even if
     * the lookup throws or the coroutine is cancelled.
     */
    fun continueAfterExhaustion() {
        if (_failure.value != ContactFailure.SendsExhausted || _isLoading.value) return
        _isLoading.value = true
        scope.launch {
            try {
                val next = ContactErrors.nextStepAfterExhaustion(
                    arrayOf(SessionCurrentStep.EMAIL, SessionCurrentStep.EMAIL_VERIFICATION)
                )
                // Both email step kinds are excluded when choosing the next step; with no next
                // step the message is the localized unknown error, or null without a localized
                // context.
                if (next != null) {
                    countdownJob?.cancel()
                    onComplete?.invoke(next)
                } else {
                    val ctx = DiditSdk.getLocalizedContext()
                    _errorMessage.value = ctx?.getString(R.string.didit_error_unknown)
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Leaves the countdown and facts untouched, so the remaining sends and the timer carry over to
     * the next send.
     */
    fun goBackToInput() {
        _showOTPInput.value = false
        _errorMessage.value = null
        _codeError.value = false
        _showWrongCode.value = false
        _failure.value = null
    }

    /**
     * On the code screen this counts as a resend and is held back by the countdown unless a
     * failure is showing.
     */
    fun retrySend() {
        sendCode(isResend = _showOTPInput.value)
    }

    /**
     * Emptying the field clears the refused-code mark; typing anything hides the wrong-code hint.
     */
    fun onCodeEdited(code: String) {
        if (code.isEmpty()) {
            _codeError.value = false
        } else {
            _showWrongCode.value = false
        }
    }

    /**
     * Leaves _failure, _showWrongCode and _errorTitle as they are.
     */
    fun dismissError() {
        _errorMessage.value = null
        _codeError.value = false
    }

    private fun startCountdownTimer(seconds: Int) {
        countdownJob?.cancel()
        // UNDISPATCHED runs the countdown in the caller's frame up to its first suspension before
        // sendCode continues.
        countdownJob = scope.launch(start = CoroutineStart.UNDISPATCHED) {
            ContactErrors.countDown(seconds) { remaining ->
                _countdown.value = remaining
                _isResendAllowed.value = remaining == 0
            }
        }
    }

    /**
     * Reads the current value once; callers must call it again to see later ticks.
     */
    fun formattedCountdown(): String = ContactErrors.formatWait(_countdown.value)

    /**
     * Routes by failure kind: Field returns to email entry, WrongCode raises the hint, Other fills
     * title and message, and any other kind becomes the inline panel.
     */
    private fun handleError(error: Throwable, headlineFailure: ContactFailure) {
        when (headlineFailure) {
            // Field → validation panel on the email step.
            is ContactFailure.Field -> {
                _showOTPInput.value = false
                _failure.value = headlineFailure
            }
            // Wrong code → attempts hint on the code screen (code_error is set at the call site,
            // from the refusal itself).
            ContactFailure.WrongCode -> _showWrongCode.value = true
            // Anything else keeps the system error.
            ContactFailure.Other -> {
                val ctx = DiditSdk.getLocalizedContext()
                val apiError = error as? ApiException
                // Incorrect-code title: backend-signalled only.
                _errorTitle.value =
                    if (apiError?.isIncorrectCode == true && ctx != null) {
                        ctx.getString(R.string.didit_otp_error_incorrect_title)
                    } else {
                        null
                    }
                // Forbidden maps to a localized or literal session-expired text; other
                // ApiExceptions keep their own message; any other error falls back to a localized
                // and then a literal unknown-error text.
                _errorMessage.value = when (error) {
                    is ApiException -> when {
                        error.isForbidden -> ctx?.getString(R.string.didit_verification_error_session_expired) ?: "Session expired"
                        else -> error.message
                    }
                    else -> error.message ?: ctx?.getString(R.string.didit_error_unknown) ?: "Unknown error"
                }
            }
            // Other blockers → formatted inline panel.
            else -> _failure.value = headlineFailure
        }
    }

    /**
     * A failure may still have committed the step server-side. When recovery applies, reload
     * the current step and advance when it moved past email; otherwise show the error.
     */
    private suspend fun handlePostFailure(error: Throwable, reason: String, headline: ContactFailure) {
        if (!StepRecovery.shouldRecoverAfterPostFailure(error)) {
            handleError(error, headline)
            return
        }
        // A null refresh result, or a step that is still EMAIL or EMAIL_VERIFICATION, counts as
        // not advanced.
        val advanced = StepRecovery.refreshCurrentStepUntilSuccess(reason)?.currentStep
            ?.takeIf { it != SessionCurrentStep.EMAIL && it != SessionCurrentStep.EMAIL_VERIFICATION }
        if (advanced != null) {
            countdownJob?.cancel()
            onComplete?.invoke(advanced)
        } else {
            handleError(error, headline)
        }
    }

    /**
     * This also cancels the countdown and any request still in flight, so their callbacks and
     * state updates do not run.
     */
    fun cleanup() {
        scope.cancel()
    }

    /**
     * 60 seconds is used only when the response gives no usable resendAfter.
     */
    private companion object {
        /** Default shown before the API's real `resend_after` arrives. */
        const val RESEND_DURATION = 60
    }
}
