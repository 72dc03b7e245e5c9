package me.didit.sdk.features.bank.link

import android.util.Log
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.SdkUserAgent
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.SdkLogger
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The one door the SDK uses to reach the Bank Data Link service.
 *
 * The session endpoint trades the embed token for a session-scoped credential. From there,
 * every call carries only that credential.
 *
 * @property baseUrl The Didit API host.
 * @property appId The app id sent in the [APP_ID_HEADER] header.
 * @property client The HTTP client to use.
 * @property sdkVersion The SDK version stamped on the REDEEM body.
 * @property explicitLanguage Returns the language code to send, or `null` to send none. Read at
 * call time, so a change applies to the next request.
 * @property regionHint Returns the alpha-3 country hint sent on the redeem body.
 */
internal class LinkBankApi(
    baseUrl: String = ApiConfig.baseUrl,
    private val appId: String = DiditSdk.applicationContext?.packageName ?: "",
    private val client: OkHttpClient = defaultClient(),
    private val sdkVersion: String = "4.16.2",
    private val explicitLanguage: () -> String? = { null },
    private val regionHint: () -> String? = {
        // The device country as alpha-3, or null when the locale has no two-letter country
        val deviceCountry = Locale.getDefault().country.takeIf { it.length == 2 }.orEmpty()
        if (deviceCountry.isEmpty()) null else CountryUtils.alpha2ToAlpha3(deviceCountry)
    },
) : BankLinkTransport {

    /** The base URL with its trailing slashes removed. */
    private val base: String = baseUrl.trimEnd('/')

    // Used only for decoding responses and error bodies.
    private val gson = Gson()

    /**
     * The serializer for an outgoing body.
     *
     * Null fields are kept on the wire instead of being dropped.
     */
    private val nullsGson = GsonBuilder().serializeNulls().create()

    private val jsonMediaType = "application/json".toMediaType()

    /** Exchanges the embed token for the session-scoped credential and the link data. */
    override suspend fun redeem(
        token: String,
        instanceId: String?,
        presentation: String,
        sdkVersion: String?,
    ): LinkRedeemed {
        // Insertion order is kept on the wire, and parent_origin goes as an explicit null through
        // nullsGson.
        val body = linkedMapOf<String, Any?>(
            "token" to token,
            "instance_id" to instanceId,
            "platform" to PLATFORM,
            "presentation" to presentation,
            "sdk_version" to (sdkVersion ?: this.sdkVersion),
            "parent_origin" to null,
            "contract_version" to 2,
            "region_hint" to regionHint(),
        )
        // Redeem and resume share this check, so a resumed connect session is held to the same
        // contract.
        return requiringVersion(
            call("POST", SESSION_PATH, body = body, type = TypeToken.get(LinkRedeemed::class.java))
        )
    }

    /**
     * Fails a session that did not negotiate version 2 for a connect link.
     */
    private fun requiringVersion(redeemed: LinkRedeemed): LinkRedeemed {
        // Only connect links require version 2. Other modes pass with any version, including none.
        if (
            redeemed.link?.modeValue == BankLinkMode.CONNECT &&
            redeemed.contractVersion != 2
        ) {
            if (SdkLogger.isEnabled) {
                Log.e(
                    "DiditSDK",
                    "[BankLink] The server answered contract version " +
                        "${redeemed.contractVersion ?: "none"} to a connect link"
                )
            }
            throw BankLinkException.MALFORMED
        }
        return redeemed
    }

    /** Resumes a link session from a resume code. */
    override suspend fun resume(resumeCode: String, instanceId: String?): LinkRedeemed {
        val body = linkedMapOf<String, Any?>(
            "resume_code" to resumeCode,
            "instance_id" to instanceId,
        )
        val type = TypeToken.get(LinkRedeemed::class.java)
        return requiringVersion(call("POST", "/v3/bank/link-session/resume/", body = body, type = type))
    }

    /** Opens a session-bound client: the credential is fixed and every call carries it. */
    override fun session(credential: String): BankLinkSession = LinkBankSession(this, credential)

    /**
     * The one call that every request goes through: it adds the app-id header and the language,
     * and it reads the server's error body.
     *
     * @param method The HTTP method.
     * @param path The path, starting with a slash.
     * @param credential The session-scoped credential to carry, or `null`.
     * @param query Query items.
     * @param body The JSON body to send, or `null` for a request without one.
     * @param type The type to decode the response body into.
     * @throws BankLinkException when the server cannot be reached, answers non-2xx or the body
     * cannot be read.
     */
    suspend fun <T> call(
        method: String,
        path: String,
        credential: String? = null,
        query: Map<String, String?> = emptyMap(),
        body: Map<String, Any?>? = null,
        type: TypeToken<T>,
    ): T = withContext(Dispatchers.IO) {
        // Read once per call, so a change made mid-request cannot split the language between query
        // and body.
        val language = explicitLanguage()

        // GET keeps the language in the query, other methods put it in the body.
        val queryItems = if (language != null && method == "GET") query + ("language" to language) else query
        // With a language set, a non-GET call with no body still gets a body holding just the
        // language.
        var bodyItems = body
        if (language != null && method != "GET") {
            val stamped = linkedMapOf<String, Any?>("language" to language)
            // The language goes in first, so a caller-supplied "language" key in the body replaces
            // it through putAll and the key stays first in the serialized order.
            stamped.putAll(body ?: emptyMap())
            bodyItems = stamped
        }

        // A base or path that does not form a valid URL fails as MALFORMED before any request is
        // built.
        val url = try {
            (base + path).toHttpUrlOrNull()?.newBuilder()?.apply {
                queryItems.forEach { (k, v) -> if (v != null) addQueryParameter(k, v) }
            }?.build()
        } catch (e: IllegalArgumentException) {
            null
        } ?: throw BankLinkException.MALFORMED

        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("User-Agent", SdkUserAgent.value)

        // With no application context the id is empty and the header is left off.
        if (appId.isNotEmpty()) request.header(APP_ID_HEADER, appId)
        // The session credential goes under the "BankLink" scheme. Redeem and resume send none.
        if (credential != null) request.header("Authorization", "BankLink $credential")

        bodyItems?.let {
            request.header("Content-Type", "application/json")
            // Body-less calls such as GET take a null body, as OkHttp requires for GET.
            request.method(method, nullsGson.toJson(it).toRequestBody(jsonMediaType))
        } ?: request.method(method, null)

        val response = try {
            // This blocks the thread, which is why the whole call runs on Dispatchers.IO.
            client.newCall(request.build()).execute()
        } catch (e: IOException) {
            if (SdkLogger.isEnabled) {
                // Only the exception class is logged, not its message.
                Log.e("DiditSDK", "[BankLink] $method $path did not reach the server: ${e.javaClass.simpleName}")
            }
            // Any I/O failure, including a timeout from defaultClient, surfaces as NETWORK.
            throw BankLinkException.NETWORK
        }

        response.use {
            // The body is read once here and reused for both the error and the success path.
            val raw = try {
                it.body?.string().orEmpty()
            } catch (e: IOException) {
                throw BankLinkException.NETWORK
            }

            if (!it.isSuccessful) {
                val error = errorOf(it.code, raw)
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[BankLink] $method $path answered ${it.code} ${error.code}")
                }
                throw error
            }

            try {
                // Gson returns null for an empty body (also the result when the response has
                // none), which fails as MALFORMED.
                gson.fromJson<T>(raw, type.type) ?: throw BankLinkException.MALFORMED
            } catch (e: BankLinkException) {
                throw e
            } catch (e: RuntimeException) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[BankLink] unreadable $path answer: ${e.message}")
                }
                throw BankLinkException.MALFORMED
            }
        }
    }

    /** Reads the server's error body, an unreadable body becomes a generic error. */
    private fun errorOf(status: Int, raw: String): BankLinkException {
        // A body that is not JSON, or has no code, falls back to a generic error keyed on the
        // status.
        val body = runCatching { gson.fromJson(raw, LinkOutcomeError::class.java) }.getOrNull()
        if (body?.code == null) {
            return BankLinkException(
                status,
                if (status == 0) "network" else "unknown",
            )
        }
        return BankLinkException(
            status,
            body.code,
            body.requestId,
            body.retryAfter,
            body.nextAction,
            body.field,
            body.message,
            body.linkStatus,
        )
    }

    companion object {

        /** The app-id header. */
        const val APP_ID_HEADER = "X-Didit-App-Id"

        /** The path that redeems the embed token. */
        const val SESSION_PATH = "/v3/bank/link-session/"

        /** The wire `platform` value on the redeem body. */
        const val PLATFORM = "android"

        /**
         * The `language` code sent on the wire: Montenegrin goes as `cnr`, every other language
         * as its own code.
         */
        fun wireLanguage(language: SupportedLanguage): String = when (language) {
            SupportedLanguage.MONTENEGRIN -> "cnr"
            else -> language.code
        }

        /**
         * The default client.
         */
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()
    }
}
