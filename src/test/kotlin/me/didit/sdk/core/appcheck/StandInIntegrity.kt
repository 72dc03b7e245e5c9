package me.didit.sdk.core.appcheck

import android.app.Activity
import android.content.Context
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.RuntimeExecutionException
import com.google.android.play.core.integrity.IntegrityDialogRequest
import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import com.google.android.play.core.integrity.StandardIntegrityManager
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityDialogRequest
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityToken
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider
import com.google.gson.JsonObject
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric has no Play Store: this stands in for Play Integrity (registered for every test in
 * robolectric.properties). Its managers answer at once with a token that is only the request
 * written out, its nonce or request hash and the app's package, as base64 JSON: nothing is signed
 * or encrypted, and the stub backend reads it as it is.
 */
@Implements(IntegrityManagerFactory::class)
class StandInIntegrity {
    companion object {
        /** When set, tokens are bound to this hash instead of the request's, as one taken from another upload would be. */
        @Volatile var boundTo: String? = null

        @JvmStatic @Implementation
        fun create(context: Context): IntegrityManager = object : IntegrityManager {
            override fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> =
                Done(object : IntegrityTokenResponse() {
                    override fun token() = token(context, "nonce", request.nonce())
                    override fun showDialog(activity: Activity, requestCode: Int): Task<Int> = noDialog()
                })
            override fun showDialog(request: IntegrityDialogRequest): Task<Int> = noDialog()
        }

        @JvmStatic @Implementation
        fun createStandard(context: Context): StandardIntegrityManager = object : StandardIntegrityManager {
            override fun prepareIntegrityToken(request: PrepareIntegrityTokenRequest): Task<StandardIntegrityTokenProvider> =
                Done(StandardIntegrityTokenProvider { tokenRequest ->
                    val token = token(context, "requestHash", boundTo ?: tokenRequest.requestHash())
                    Done(object : StandardIntegrityToken() {
                        override fun token() = token
                        override fun showDialog(activity: Activity, requestCode: Int): Task<Int> = noDialog()
                    })
                })
            override fun showDialog(request: StandardIntegrityDialogRequest): Task<Int> = noDialog()
        }

        private fun noDialog(): Task<Int> = Done(null, UnsupportedOperationException("no Play Store dialog here"))

        private fun token(context: Context, name: String, value: String?): String {
            val details = JsonObject().apply {
                addProperty("requestPackageName", context.packageName)
                addProperty(name, value)
            }
            val payload = JsonObject().apply { add("requestDetails", details) }
            return Base64.encodeToString(payload.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        }
    }
}

/**
 * A task that is already done. Its listeners run at once on the caller's thread: Play's own tasks
 * call them on the main looper, which Robolectric clears between tests, and a call left there would
 * hold the SDK's token source forever.
 */
private class Done<T>(private val value: T?, private val failure: Exception? = null) : Task<T>() {
    override fun isComplete() = true
    override fun isSuccessful() = failure == null
    override fun isCanceled() = false
    @Suppress("UNCHECKED_CAST")
    override fun getResult(): T = if (failure != null) throw RuntimeExecutionException(failure) else value as T
    override fun <X : Throwable?> getResult(type: Class<X>): T = result
    override fun getException() = failure
    override fun addOnSuccessListener(listener: OnSuccessListener<in T>) = apply { if (failure == null) listener.onSuccess(result) }
    override fun addOnSuccessListener(executor: Executor, listener: OnSuccessListener<in T>) = addOnSuccessListener(listener)
    override fun addOnSuccessListener(activity: Activity, listener: OnSuccessListener<in T>) = addOnSuccessListener(listener)
    override fun addOnFailureListener(listener: OnFailureListener) = apply { failure?.let(listener::onFailure) }
    override fun addOnFailureListener(executor: Executor, listener: OnFailureListener) = addOnFailureListener(listener)
    override fun addOnFailureListener(activity: Activity, listener: OnFailureListener) = addOnFailureListener(listener)
    override fun addOnCanceledListener(listener: OnCanceledListener) = this
}
