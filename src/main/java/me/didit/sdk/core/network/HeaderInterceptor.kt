/*
 * OkHttp interceptor that adds device verification headers to every outgoing request, plus a
 * Session-Token header once sessionToken is set.
 */
package me.didit.sdk.core.network

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(private val context: Context) : Interceptor {

    /**
     * Read on each request, so a change applies only to requests made after it.
     */
    var sessionToken: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val builder = original.newBuilder()

        // Always attach the device verification headers, with or without a session token.
        DeviceFingerprintTransport.addVerificationHeaders(builder, context)

        sessionToken?.let { builder.addHeader("Session-Token", it) }

        return chain.proceed(builder.build())
    }
}
