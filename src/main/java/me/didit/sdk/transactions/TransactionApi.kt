package me.didit.sdk.transactions

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiErrorBody
import me.didit.sdk.core.network.ApiErrorCodes
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.network.addVerificationHeaders
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client of the transaction endpoints: `POST /v1/transactions/` and
 * `GET /v1/transactions/{id}/`, authorised by the `X-Transaction-Token` header.
 * Non-2xx responses throw [ApiException].
 */
internal object TransactionApi {
    private const val TRANSACTIONS_PATH = "/v1/transactions/"

    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    private val jsonMediaType = "application/json".toMediaType()

    /** Submits [payload] for evaluation and returns the evaluation. */
    suspend fun submit(baseUrl: String, token: String, payload: DiditTransactionPayload): DiditTransactionResult {
        val body = gson.toJson(payload.fields).toRequestBody(jsonMediaType)
        return execute(request(url(baseUrl), token).post(body))
    }

    /** Fetches the evaluation of the transaction [transactionId]. */
    suspend fun fetch(baseUrl: String, token: String, transactionId: String): DiditTransactionResult =
        execute(request("${url(baseUrl)}$transactionId/", token).get())

    private fun url(baseUrl: String) = baseUrl.trimEnd('/') + TRANSACTIONS_PATH

    private fun request(url: String, token: String): Request.Builder {
        val builder = Request.Builder().url(url).header("X-Transaction-Token", token)
        return DeviceFingerprintTransport.addVerificationHeaders(builder, DiditSdk.applicationContext)
    }

    private suspend fun execute(builder: Request.Builder): DiditTransactionResult = withContext(Dispatchers.IO) {
        client.newCall(builder.build()).execute().use { response ->
            // The body can be read only once, so this single text feeds both the error and the parse.
            val text = response.body?.string()
            if (!response.isSuccessful) {
                throw ApiException(response.code, ApiErrorBody.message(text, response.code), ApiErrorCodes.parse(text))
            }
            if (text.isNullOrBlank()) throw ApiException(response.code, "Empty response body")
            gson.fromJson(text, DiditTransactionResult::class.java)
        }
    }
}
