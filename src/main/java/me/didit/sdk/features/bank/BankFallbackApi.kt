/*
 * Sends micro-deposit and statement fallback requests with the session token and turns each
 * response into a bank status answer. Both post and upload run inside SessionJsonClient.call and
 * end in status. That method executes the request, accepts a few listed 400 refusals whose body
 * still holds the verification, and rejects parsed values that lack an id or next action.
 */
package me.didit.sdk.features.bank

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.network.SessionJsonClient
import me.didit.sdk.core.network.addVerificationHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Calls for the micro-deposit and statement fallbacks. */
object BankFallbackApi {

    // Refusals whose 400 body still carries the verification status.
    private val statusRefusals = setOf(
        "microdeposit_amounts_incorrect",
        "not_a_bank_statement",
        "statement_holder_missing",
        "statement_too_old",
    )

    suspend fun post(path: String, sessionToken: String, body: Map<String, Any?>): Result<BankAnswer<BankStatus>> =
        SessionJsonClient.call("BankFallbackApi") {
            status(SessionJsonClient.post(ApiConfig.url(path), body, sessionToken))
        }

    suspend fun upload(sessionToken: String, country: String?, statement: BankStatement): Result<BankAnswer<BankStatus>> =
        SessionJsonClient.call("BankFallbackApi") {
            // Unlisted MIME types and empty files fail here through require, before any request is
            // built.
            require(statement.mimeType in BankStatement.MIME_TYPES && statement.bytes.isNotEmpty())
            // The size cap depends on the MIME type, as given by BankStatement.limitBytes.
            require(statement.bytes.size <= BankStatement.limitBytes(statement.mimeType))
            val part = statement.bytes.toRequestBody(statement.mimeType.toMediaType())
            // The country part is added only when it is not blank, while the locale part is always
            // added.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("document", "statement.${statement.extension}", part)
                .addFormDataPart("locale", DiditSdk.languageCode)
                .apply { if (!country.isNullOrBlank()) addFormDataPart("country", country) }
            // Fingerprint parts must be added before the body is built below.
            DeviceFingerprintTransport.addMultipartPayload(body, DiditSdk.applicationContext)
            val request = Request.Builder()
                .url(ApiConfig.url("/v2/session/bank-verification/statement/"))
                .header("Session-Token", sessionToken)
                .post(SessionJsonClient.oneShot(body.build()))
            // Verification headers are attached to the builder before status executes the request.
            status(DeviceFingerprintTransport.addVerificationHeaders(request, DiditSdk.applicationContext).build())
        }

    private fun status(request: Request): BankAnswer<BankStatus> {
        val body = try {
            SessionJsonClient.execute(request)
        } catch (error: ApiException) {
            // A known refusal that still returns the verification status is read as an answer.
            val seen = error.responseBody
            // All four checks must hold: status 400, a listed error code, a body with
            // bank_verification_id, and a connection object. For example, a 400 with
            // not_a_bank_statement but no connection object is rethrown.
            if (error.statusCode == 400 && error.errorCode in statusRefusals &&
                seen != null && seen.has("bank_verification_id") &&
                run { val conn = seen.get("connection"); conn != null && conn.isJsonObject }
            ) seen
            else throw error
        }
        return when (val parsed = BankApi.parseStatus(body)) {
            // A status without a verification id or next action cannot advance the flow.
            is BankAnswer.Value -> if (parsed.value.verificationId.isBlank() || parsed.value.nextAction.isNullOrBlank())
                // The ApiException carries 200 and invalid_bank_status.
                throw ApiException(200, "Bank status response is incomplete", "invalid_bank_status") else parsed
            else -> parsed
        }
    }
}
