package me.didit.sdk.core.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the [HEADER] flag with value "1" to every request that carries a
 * Session-Token; other requests pass through unchanged.
 */
internal object DeferredBackendSteps : Interceptor {
    const val HEADER = "X-Didit-Deferred-Backend-Steps"

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // Lookup ignores case; a present but empty token still gets the flag.
        if (original.header("Session-Token") == null) {
            return chain.proceed(original) // no session token
        }
        // header() replaces any existing value, so the flag is never duplicated.
        val request = original.newBuilder()
            .header(HEADER, "1")
            .build()
        return chain.proceed(request)
    }
}
