@file:JvmName("SdkUserAgentKt")

package me.didit.sdk.core.network

import android.content.Context
import okhttp3.Request

/**
 * Attach the SDK's device identity ([DeviceFingerprintTransport]) and the
 * `User-Agent` ([SdkUserAgent]) to an outgoing verification-service request.
 */
internal fun DeviceFingerprintTransport.addVerificationHeaders(
    builder: Request.Builder,
    context: Context?,
    fallbackDeviceId: String? = null,
): Request.Builder =
    addHeaders(builder, context, fallbackDeviceId)
        .header("User-Agent", SdkUserAgent.value)
