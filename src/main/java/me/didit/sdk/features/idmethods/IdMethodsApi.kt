/*
 * Wraps the id_methods backend endpoints (lookup submit and status, wallet start, status and
 * action) as suspend calls that each build a session-authenticated request through
 * SessionJsonClient, execute it for a JSON object, then hand that object to a matching parse
 * function. The parse functions are public, so a caller can also run them directly on a JSON
 * object. Each one first checks whether the envelope is a plain step advance, which becomes a
 * NextStepResponse, and otherwise decodes a raw DTO into a domain result. Connect ID banks are
 * delegated to ConnectIdDirectory and need no session token.
 */
package me.didit.sdk.features.idmethods

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.SessionJsonClient
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.WalletProvider
import me.didit.sdk.models.session.WalletProviderRaw
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request

private const val IN_APP_INTERACTION = "in_app"

/**
 * Backend calls for the id_methods flows (lookup, wallet, Connect ID),
 * authenticated with a session token. Translates response JSON into
 * [IdLookupResponse] / [WalletStartResult] / [WalletStatusResult] /
 * [WalletActionResult] / [ConnectIdBank].
 */
internal object IdMethodsApi : IdMethodsTransport {

    /** Platform identifier sent with wallet starts. */
    private const val NATIVE_PLATFORM = "android"

    /** Query parameter carrying the wallet verification id. */
    private const val WALLET_VERIFICATION_ID_PARAM = "wallet_verification_id"

    /** Interval between wallet status polls. */
    const val WALLET_STATUS_POLL_INTERVAL_MS = 2_000L

    /**
     * One Gson instance is shared by every parse function below for both raw DTO and
     * NextStepResponse decoding.
     */
    private val gson = Gson()

    /** Submit the lookup fields for a country. */
    override suspend fun submitLookup(
        sessionToken: String,
        country: String?,
        fields: Map<String, String>,
        selfie: String?,
    ): Result<IdLookupResponse> = runApiCall {
        val params = mutableMapOf<String, Any?>(
            "country" to country,
            "fields" to fields,
            "locale" to DiditSdk.languageCode,
        )
        // The selfie key is added only when a selfie is given, so a call without one sends no
        // selfie entry at all.
        selfie?.let { params["selfie"] = it }

        val request = buildJsonRequest(
            url = ApiConfig.url("/v1/kyc/id-verification/lookup/"),
            body = params,
            sessionToken = sessionToken,
        )
        parseLookup(executeForJson(request))
    }

    /** Fetch the status of the current lookup. */
    override suspend fun lookupStatus(sessionToken: String): Result<IdLookupResponse> = runApiCall {
        val request = SessionJsonClient.get(
            url = ApiConfig.url("/v1/kyc/id-verification/lookup/status/"),
            sessionToken = sessionToken,
        )
        parseLookup(executeForJson(request))
    }

    /**
     * The result is Pending when there is no outcome but there is a non-empty verification id. It
     * is StepAdvanced when there is no outcome and no id but there is a non-empty next step. Every
     * other case, including one with no outcome, id or next step, falls through to an Attempt.
     */
    fun parseLookup(json: JsonObject): IdLookupResponse {
        val raw: IdLookupResponseRaw = gson.fromJson(json, IdLookupResponseRaw::class.java)
        // Without an outcome the envelope is either still pending or a step advance.
        if (raw.outcome == null) {
            val verificationId = raw.verificationId
            // The verification id is checked before next_step, so an envelope with no outcome that
            // carries both a verification id and a next_step is treated as Pending.
            if (!verificationId.isNullOrEmpty()) {
                return IdLookupResponse.Pending(verificationId)
            }
            if (!raw.nextStep.isNullOrEmpty()) {
                return IdLookupResponse.StepAdvanced(gson.fromJson(json, NextStepResponse::class.java))
            }
        }
        // The whole envelope is decoded a second time as a NextStepResponse only when a non-null
        // "valid" key exists. For example, {"outcome":"match","valid":true,...} yields a
        // continuation step, while the same body without "valid" leaves nextStep null.
        val continuationStep = if (json.has("valid") && !json.get("valid").isJsonNull) {
            runCatching {
                gson.fromJson(json, NextStepResponse::class.java)
            }.onFailure { error ->
                // A decode failure is logged and leaves the continuation step unset.
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[IdMethodsApi] Lookup completion envelope failed to decode: ${error.message}")
                }
            }.getOrNull()
        } else {
            null
        }
        // nextStepName keeps the raw next_step string even when the continuation step could not be
        // decoded.
        return IdLookupResponse.Attempt(
            IdLookupResult(
                verificationId = raw.verificationId,
                outcome = LookupOutcome.from(raw.outcome),
                nextAction = LookupNextAction.from(raw.nextAction),
                attemptsUsed = raw.attemptsUsed,
                maxAttempts = raw.maxAttempts,
                nextStepName = raw.nextStep,
                nextStep = continuationStep,
            ),
        )
    }

    /** Start a wallet verification. */
    override suspend fun startWallet(
        sessionToken: String,
        walletId: String,
        country: String,
        device: WalletDevice,
        returnUrl: String,
        authorisationServerId: String?,
    ): Result<WalletStartResult> = runApiCall {
        val params = mutableMapOf<String, Any?>(
            "wallet_id" to walletId,
            "country" to country,
            "device" to device.value,
            "return_url" to returnUrl,
            "locale" to DiditSdk.languageCode,
            "platform" to NATIVE_PLATFORM,
        )
        // android_origin is sent only when the SDK holds an application context and
        // DigitalCredentials can derive an origin from it; otherwise the key is omitted.
        DiditSdk.applicationContext?.let { context ->
            DigitalCredentials.androidOrigin(context)?.let { origin ->
                params["android_origin"] = origin
            }
        }
        authorisationServerId?.let { params["authorisation_server_id"] = it }

        val request = buildJsonRequest(
            url = ApiConfig.url("/v1/kyc/id-verification/wallet/start/"),
            body = params,
            sessionToken = sessionToken,
        )
        // walletId and device are passed along so the result can fall back to a provider named
        // after walletId and echo the device that was requested.
        parseWalletStart(executeForJson(request), walletId, device)
    }

    /**
     * Throws an [ApiException] when the response has no verification id or
     * offers no way to continue the sign-in.
     */
    fun parseWalletStart(
        json: JsonObject,
        walletId: String,
        device: WalletDevice,
    ): WalletStartResult {
        val raw: WalletStartResponseRaw = gson.fromJson(json, WalletStartResponseRaw::class.java)
        val walletVerificationId = raw.walletVerificationId
        val inApp = raw.interaction == "in_app"
        // okhttp parses only http and https URLs, so a malformed or other-scheme authorize_url is
        // dropped to null here and can then trigger the throw below.
        val authorizeUrl = raw.authorizeUrl?.takeIf { it.toHttpUrlOrNull() != null }
        val digitalCredentials = raw.interaction == "digital_credentials"
        // The digital-credentials request is only forwarded when it is a JSON object.
        val credentialRequestJson = raw.digitalCredentials?.get("request")
            ?.takeIf { digitalCredentials && it.isJsonObject }
            ?.toString()
        // This check rejects three shapes. The first is a missing or blank verification id. The
        // second is a "digital_credentials" interaction without an object-valued request. The
        // third is any other non-"in_app" interaction without a usable authorize URL. For example,
        // interaction "redirect" with authorize_url "foo" fails the third test and throws.
        return if (walletVerificationId.isNullOrBlank() ||
            (digitalCredentials && credentialRequestJson == null) ||
            (!inApp && !digitalCredentials && authorizeUrl == null)
        ) {
            // The exception carries status 200 because the HTTP call succeeded and only the body's
            // content is rejected.
            throw ApiException(200, "Wallet start response is missing a web sign-in to open")
        } else {
            // When the response names no provider, one is built with both id and name set to the
            // requested walletId.
            WalletStartResult(
                walletVerificationId = walletVerificationId,
                provider = raw.provider?.let { WalletProvider.from(it) }
                    ?: WalletProvider(id = walletId, name = walletId),
                authorizeUrl = authorizeUrl,
                device = device,
                inApp = inApp,
                verificationCode = raw.verificationCode?.takeIf { it.isNotBlank() },
                digitalCredentialsRequest = credentialRequestJson,
            )
        }
    }

    /** Read the status of a wallet verification. */
    override suspend fun walletStatus(
        sessionToken: String,
        walletVerificationId: String,
    ): Result<WalletStatusResult> = runApiCall {
        val request = SessionJsonClient.get(
            url = ApiConfig.url("/v1/kyc/id-verification/wallet/status/"),
            sessionToken = sessionToken,
            query = mapOf(WALLET_VERIFICATION_ID_PARAM to walletVerificationId),
        )
        parseWalletStatus(executeForJson(request))
    }

    fun parseWalletStatus(json: JsonObject): WalletStatusResult {
        // An "outcome" key holding JSON null counts as no outcome here, so such an envelope can
        // still become a step advance.
        val hasFlowOutcome = json.has("outcome") && !json.get("outcome").isJsonNull
        // next_step is read only when it is a primitive; an object or array under that key is
        // ignored and never treated as a step advance.
        val nextStepString = json.get("next_step")?.takeIf { it.isJsonPrimitive }?.asString
        if (!hasFlowOutcome && !nextStepString.isNullOrEmpty()) {
            val nextStep = gson.fromJson(json, NextStepResponse::class.java)
            // VerifiedIdentity is read from the same envelope, so identity data that arrives
            // alongside a step advance is kept.
            return WalletStatusResult.StepAdvanced(
                response = nextStep,
                identity = VerifiedIdentity.from(json),
            )
        }

        val raw: WalletStatusResponseRaw = gson.fromJson(json, WalletStatusResponseRaw::class.java)
        // Missing ids and providers become empty strings rather than nulls. Blank verification
        // codes and failure reasons become null, so callers can test them with a null check alone.
        return WalletStatusResult.Status(
            walletVerificationId = raw.walletVerificationId ?: "",
            provider = raw.provider?.let { WalletProvider.from(it) } ?: WalletProvider("", ""),
            outcome = WalletOutcome.from(raw.outcome),
            nextAction = WalletNextAction.from(raw.nextAction),
            currentStep = raw.currentStep,
            inApp = raw.interaction == "in_app",
            verificationCode = raw.verificationCode?.takeIf { it.isNotBlank() },
            identity = VerifiedIdentity.from(json),
            failureReason = raw.failureReason?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * Send a wallet action with its optional personal code, phone number or
     * credential response.
     */
    override suspend fun walletAction(
        sessionToken: String,
        walletVerificationId: String,
        action: WalletAction,
        personalCode: String?,
        phoneNumber: String?,
        credentialResponse: JsonObject?,
    ): Result<WalletActionResult> = runApiCall {
        // The wallet verification id goes in the body here, whereas walletStatus sends it as a
        // query parameter.
        val params = mutableMapOf<String, Any?>(
            "wallet_verification_id" to walletVerificationId,
            "action" to action.value,
        )
        // Each optional value (personal code, phone number, credential response) is added only
        // when non-null, so an action with none of them sends just the id and action.
        personalCode?.let { params["personal_code"] = it }
        phoneNumber?.let { params["phone_number"] = it }
        // The credential response is sent as the nested `response` JSON object.
        credentialResponse?.let { params["response"] = it }
        val request = buildJsonRequest(
            url = ApiConfig.url("/v1/kyc/id-verification/wallet/action/"),
            body = params,
            sessionToken = sessionToken,
        )
        parseWalletAction(executeForJson(request))
    }

    fun parseWalletAction(json: JsonObject): WalletActionResult {
        val nextStepString = json.get("next_step")?.takeIf { it.isJsonPrimitive }?.asString
        // This test uses has() alone, unlike parseWalletStatus. An "outcome" key set to JSON null
        // therefore still blocks the step-advance branch and yields an Answer.
        if (!json.has("outcome") && !nextStepString.isNullOrEmpty()) {
            val nextStep = gson.fromJson(json, NextStepResponse::class.java)
            return WalletActionResult.StepAdvanced(nextStep)
        }

        val raw: WalletActionResponseRaw = gson.fromJson(json, WalletActionResponseRaw::class.java)
        // completed is true only for an explicit true; a missing or null "completed" maps to
        // false.
        return WalletActionResult.Answer(
            completed = raw.completed == true,
            verificationCode = raw.verificationCode?.takeIf { it.isNotBlank() },
        )
    }

    /** Fetch the Connect ID bank directory from a participants URI. */
    override suspend fun connectIdBanks(
        participantsUri: String?,
        claims: List<String>?,
    ): Result<List<ConnectIdBank>> = ConnectIdDirectory.banks(participantsUri, claims)

    // --- Internals ---

    /** Build a session-authenticated JSON POST through the shared session JSON client. */
    fun buildJsonRequest(
        url: String,
        body: Map<String, Any?>,
        sessionToken: String,
    ): Request = SessionJsonClient.post(url, body, sessionToken)

    /** Execute and decode a JSON object; delegates to the shared session JSON client. */
    fun executeForJson(request: Request): JsonObject =
        SessionJsonClient.execute(request)

    /** Run [block] through the shared session JSON client, wrapping the outcome in a [Result]. */
    private suspend fun <T> runApiCall(block: suspend () -> T): Result<T> =
        SessionJsonClient.call("IdMethodsApi", block)
}
