package me.didit.sdk.features.consent

import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.SdkUserAgent
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.VerificationApi
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Biometric data collection consent for the current session step.
 *
 * The visitor's decision is sent together with the version of the bundled text and
 * a SHA-256 hash of the exact lines shown, so the recorded consent can be tied to
 * the text the visitor saw.
 */
object BiometricConsent {

    /**
     * The only outcome that ends the flow; settle treats every other string as given.
     */
    const val OUTCOME_DECLINED = "declined"

    const val OUTCOME_GIVEN = "given"

    /** Version of the bundled consent text. */
    const val TEXT_VERSION = "bio-consent-2026-10-12"

    /** Shortest retention period, in months. */
    const val SHORTEST_RETENTION_MONTHS = 12

    /** Fallback policy link, used when the step data carries none. */
    const val PRIVACY_NOTICE_URL = "https://sdk-vendor.example/legal/biometric-data-policy"

    private val gson = Gson()

    /** The SDK's User-Agent, sent both in the body and with the request. */
    internal val userAgent: String get() = SdkUserAgent.value

    /** Whether the current step still waits for a biometric consent. */
    val isPending: Boolean
        get() = DiditSdk.sessionStepData?.biometricConsent?.isPending == true

    /** Policy URL from the step data, or the fallback when it is missing or blank. */
    fun policyUrl(): String =
        DiditSdk.sessionStepData?.biometricConsent?.policyUrl
            ?.takeIf { it.isNotBlank() } ?: PRIVACY_NOTICE_URL

    /** Sends the decision; a failed write is reconciled by reading the session back. */
    suspend fun submit(outcome: String, shownText: List<String>): BiometricConsentResult {
        val sessionToken = ApiClient.sessionToken
        val context = DiditSdk.applicationContext
        // Without a session token or application context nothing is sent, and this is not reported
        // as a connection failure.
        if (sessionToken == null || context == null) return BiometricConsentResult.Failed(connection = false)

        // The hash covers the shown lines joined with newlines and encoded as UTF-8, so a change
        // in line order or separator changes it. "step" is null when there is no step data.
        val payload = mapOf(
            "decision" to outcome,
            "text_version" to TEXT_VERSION,
            "text_hash" to EventService.sha256Hash(shownText.joinToString("\n").toByteArray(Charsets.UTF_8)),
            "locale" to DiditSdk.languageCode,
            "user_agent" to userAgent,
            "policy_url" to policyUrl(),
            "step" to DiditSdk.sessionStepData?.currentStepName,
        )
        // Both the device id lookup and the request run on the IO dispatcher.
        val result = withContext(Dispatchers.IO) {
            val deviceId = DeviceIdentifier.getDeviceId(context)
            VerificationApi.biometricConsentSubmit(sessionToken, payload, deviceId, userAgent)
        }
        return result.fold(
            onSuccess = { settle(outcome, it) },
            onFailure = { recover(outcome, it) },
        )
    }

    private fun settle(outcome: String, answer: JsonObject): BiometricConsentResult {
        val current = DiditSdk.sessionStepData
        if (current != null) {
            // A missing block is created as required, so the stored outcome alone decides
            // isPending afterwards.
            val block = current.biometricConsent ?: BiometricConsentBlock(required = true)
            DiditSdk.updateSessionStepData(current.withUpdatedBiometricConsent(block.copy(status = outcome)))
        }
        if (outcome != BiometricConsent.OUTCOME_DECLINED) return BiometricConsentResult.Given

        // A decline ends the flow: the body's next_step is used when present,
        // otherwise a finished response with the declined status.
        val next = answer.takeIf { it.has("next_step") }
            ?.let { gson.fromJson(it, NextStepResponse::class.java) }
            ?: finished(SessionStatus.DECLINED)
        return BiometricConsentResult.Ended(next)
    }

    // Unless the failure was a connection failure, the session is read back: a finished
    // session ends the flow, and a consent the server no longer waits for counts as given.
    private suspend fun recover(outcome: String, error: Throwable): BiometricConsentResult {
        // Connection failures are returned directly, without reading the session back.
        if (StepRecovery.classify(error) == StepRecovery.PostFailureOutcome.CONNECTION_FAILED) {
            return BiometricConsentResult.Failed(connection = true)
        }
        if (SdkLogger.isEnabled) {
            Log.w("DiditSDK", "[BiometricConsent] Submit failed, reading the session back: ${error.message}")
        }
        // If the session cannot be read back, this is not treated as a connection failure.
        val current = StepRecovery.fetchCurrentStep("biometric_consent")
            ?: return BiometricConsentResult.Failed(connection = false)
        if (current.status.isFinal) {
            return BiometricConsentResult.Ended(finished(current.status))
        }
        // Only a given outcome is inferred from the read-back. A decline whose submit failed still
        // returns Failed.
        if (outcome == OUTCOME_GIVEN && current.biometricConsent?.isPending != true) {
            return BiometricConsentResult.Given
        }
        return BiometricConsentResult.Failed(connection = false)
    }

    /**
     * Used when no next step is available; it carries the session status.
     */
    private fun finished(status: SessionStatus) = NextStepResponse(
        true,
        SessionCurrentStep.FINISHED.value,
        status = status.jsonValue,
    )
}
