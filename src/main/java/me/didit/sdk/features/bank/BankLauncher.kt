package me.didit.sdk.features.bank

import com.google.gson.JsonObject
import java.net.URLEncoder
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.ApiException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A server-issued bank launcher instruction the SDK carries out.
 *
 * Unknown launcher types are rejected rather than guessed at.
 *
 *  - [Redirect] — a web URL to open.
 *  - [Stripe] — Stripe Financial Connections, opened through the hosted page ([Stripe.hostedPageUrl]).
 *  - [CredentialForm] — a credential form built from the given fields.
 *  - [AccountForm] — an account form built from the given fields.
 */
sealed class BankLauncher {

    /** Open the web [url]. */
    data class Redirect(val url: String) : BankLauncher()

    /**
     * Stripe Financial Connections. Every credential is redacted from [toString].
     *
     * The payload travels in the URL fragment of the hosted page.
     */
    class Stripe(
        val publishableKey: String,
        val clientSecret: String,
        val completionUrl: String,
    ) : BankLauncher() {
        /** The hosted launch page, credentials in the fragment. */
        fun hostedPageUrl(language: String = DiditSdk.languageCode): String {
            val params = listOf(
                "pk" to publishableKey,
                "cs" to clientSecret,
                "done" to completionUrl,
                "lang" to language,
            )
            val fragment = params.joinToString("&") { (k, v) -> "$k=${encode(v)}" }
            // Browsers do not send the fragment in the HTTP request, so the key and secret never
            // reach the page's server in the request line.
            return "${ApiConfig.webUrl}/bank/stripe?bank_launch=1#$fragment"
        }

        /**
         * URLEncoder does form encoding, turning spaces into '+' and leaving '*' as is, so both
         * are rewritten: "a b*" becomes "a%20b%2A". A literal '+' is already "%2B", so the first
         * replace only hits spaces.
         */
        private fun encode(value: String): String =
            URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A")

        /** Never leak the publishable key, client secret, or completion URL into logs. */
        override fun toString(): String = "Stripe([redacted])"
    }

    /** A credential form built from [fields]. */
    data class CredentialForm(val fields: List<BankCredentialField>) : BankLauncher()

    /** An account form built from [fields]. */
    data class AccountForm(val fields: List<BankAccountField>) : BankLauncher()

    companion object {
        /**
         * Parse [json] (a [BankStartResponse.launcher]), falling back to [legacyUrl] when the backend
         * does not return one.
         */
        fun parse(
            json: JsonObject?,
            legacyUrl: String?,
            // Null or empty rejects a credential_form launcher.
            credentialFields: List<BankCredentialField>? = emptyList(),
        ): BankLauncher {
            if (json == null) return Redirect(webUrl(legacyUrl))

            return when (json.string("type")) {
                "redirect" -> Redirect(webUrl(json.string("url")))
                "stripe_financial_connections" -> {
                    val publishableKey = json.string("publishable_key")
                    val clientSecret = json.string("client_secret")
                    val completionUrl = json.string("completion_url")
                    // All three checks must pass, and the completion URL must meet the
                    // isCallbackUrl rules.
                    if (publishableKey?.startsWith("pk_") != true ||
                        clientSecret.isNullOrBlank() ||
                        completionUrl?.let(::isCallbackUrl) != true
                    ) {
                        throw invalid()
                    }
                    Stripe(publishableKey, clientSecret, completionUrl)
                }
                "credential_form" -> {
                    CredentialForm(credentialFields.takeUnless { it.isNullOrEmpty() } ?: throw invalid())
                }
                else -> throw invalid()
            }
        }

        fun invalid() = ApiException(
            statusCode = 200,
            message = "Invalid bank launcher response",
        )

        /**
         * Missing keys, JSON null, numbers, booleans and objects all give null, so a non-string
         * "type" hits the else branch and throws.
         */
        private fun JsonObject.string(key: String): String? =
            get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString

        /** A `redirect` URL must be a non-blank, parseable http(s) URL. */
        private fun webUrl(value: String?): String {
            // toHttpUrlOrNull accepts only http and https, so any other scheme is rejected.
            if (!value.isNullOrBlank() && value.toHttpUrlOrNull() != null) return value
            throw invalid()
        }

        /** Accepts HTTPS URLs, or URLs on the API's own origin, with no user info and no fragment. */
        fun isCallbackUrl(value: String): Boolean {
            val callback = value.toHttpUrlOrNull() ?: return false
            // If the base URL does not parse, every callback fails, HTTPS included.
            val backend = ApiConfig.baseUrl.toHttpUrlOrNull() ?: return false
            val sameOrigin = callback.scheme == backend.scheme &&
                callback.host == backend.host &&
                callback.port == backend.port
            return (callback.isHttps || sameOrigin) &&
                callback.username.isEmpty() &&
                callback.password.isEmpty() &&
                callback.fragment == null
        }
    }
}
