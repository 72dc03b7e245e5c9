package me.didit.sdk.features.idmethods

import android.content.Context
import android.content.pm.PackageManager
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.DigitalCredential
import androidx.credentials.ExperimentalDigitalCredentialApi
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetDigitalCredentialOption
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric has no wallet app behind Credential Manager: this stands in for both, for the tests
 * that list it. A digital-credential request is answered as the user's wallet shares what it
 * [held]: for each credential the request asks for, the asked claims it holds, with the request's
 * nonce and the calling app's origin (the hash of its signing certificate, as the platform binds
 * it). Nothing is signed. With [cancel], the user closes the picker instead.
 */
@OptIn(ExperimentalDigitalCredentialApi::class)
@Implements(className = "androidx.credentials.CredentialManagerImpl")
class StandInCredentials {
    @Implementation
    fun getCredentialAsync(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetDigitalCredentialOption>().single()
        executor.execute {
            if (cancel) return@execute callback.onError(GetCredentialCancellationException())
            val asked = JsonParser.parseString(option.requestJson).asJsonObject.getAsJsonArray("requests")[0].asJsonObject
            val data = asked.getAsJsonObject("data")
            val token = JsonObject()
            for (credential in data.getAsJsonObject("dcql_query").getAsJsonArray("credentials").map { it.asJsonObject }) {
                val claims = JsonObject()
                for (claim in credential.getAsJsonArray("claims")) {
                    val name = claim.asJsonObject.getAsJsonArray("path").last().asString
                    held[name]?.let { claims.addProperty(name, it) }
                }
                token.add(credential["id"].asString, JsonArray().apply {
                    add(JsonObject().apply {
                        add("nonce", data["nonce"])
                        addProperty("origin", origin(context))
                        add("claims", claims)
                    })
                })
            }
            val answer = JsonObject().apply {
                add("protocol", asked["protocol"])
                add("data", JsonObject().apply { add("vp_token", token) })
            }
            callback.onResult(GetCredentialResponse(DigitalCredential(answer.toString())))
        }
    }

    private fun origin(context: Context): String? {
        val signer = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo?.apkContentsSigners?.firstOrNull() ?: return null
        val hash = MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
        return "android:apk-key-hash:" + Base64.encodeToString(hash, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    companion object {
        /** The claims the user's wallet holds, by name. */
        @Volatile var held: Map<String, String> = emptyMap()
        /** Whether the user closes the picker. */
        @Volatile var cancel = false
    }
}
