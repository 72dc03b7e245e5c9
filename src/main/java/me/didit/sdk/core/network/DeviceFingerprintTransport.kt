package me.didit.sdk.core.network

import android.content.Context
import android.os.Build

import com.google.gson.Gson
import com.google.gson.JsonParser

import me.didit.sdk.core.integrity.SignalsEvidence
import me.didit.sdk.core.utils.DeviceIdentifier

import okhttp3.MultipartBody
import okhttp3.Request

/**
 * Attaches device fingerprint data to outgoing requests.
 *
 * It writes only additive surfaces:
 * - `device_id` / `X-Didit-FP-Legacy`: the device identifier.
 * - `X-Didit-Device-Model`: the device model.
 * - `fingerprint_v2` / other `X-Didit-…` headers: the values from [DeviceIdentifier].
 */
internal object DeviceFingerprintTransport {
    private val gson = Gson()

    /**
     * Fingerprint headers. [fallbackDeviceId] is used as the device id when
     * [context] is missing or yields none.
     */
    fun addHeaders(
        builder: Request.Builder,
        context: Context?,
        fallbackDeviceId: String? = null,
    ): Request.Builder {
        // The fallback is used only when the lookup gives null; a blank id from the context is not
        // replaced, and is then skipped below.
        val deviceId = context?.let { DeviceIdentifier.getDeviceId(it) } ?: fallbackDeviceId
        if (!deviceId.isNullOrBlank()) {
            // addHeader appends, so calling this twice on one builder duplicates every header.
            builder.addHeader("device_id", deviceId)
            builder.addHeader("X-Didit-FP-Legacy", deviceId)
        }
        if (!Build.MODEL.isNullOrBlank()) {
            builder.addHeader("X-Didit-Device-Model", Build.MODEL)
        }
        // Without a context only the device id and model headers are sent.
        if (context == null) return builder
        builder.addHeader("X-Didit-PID", DeviceIdentifier.getPersistentDeviceId(context))
        builder.addHeader("X-Didit-FP-V2", "1")
        builder.addHeader("X-Didit-FP-Hash", DeviceIdentifier.compositeHash())
        // SSAID and Widevine headers are omitted when no value is available.
        DeviceIdentifier.ssaid(context)?.let { builder.addHeader("X-Didit-SSAID", it) }
        DeviceIdentifier.widevineId()?.let { builder.addHeader("X-Didit-Widevine", it) }
        return builder
    }

    /**
     * The fingerprint headers from [addHeaders] plus the [evidence] token, which
     * defaults to the process-wide evidence value.
     */
    fun addAuthenticationHeaders(
        builder: Request.Builder,
        context: Context?,
        evidence: String = SignalsEvidence.processValue,
    ): Request.Builder {
        // No fallback is passed, so a null context sends no device id header.
        addHeaders(builder, context)
        // The default evidence is evaluated on each call, not once.
        builder.addHeader("X-Didit-Signals", evidence)
        return builder
    }

    /** Additive `fingerprint_v2` field inside a multipart body. */
    fun addMultipartPayload(builder: MultipartBody.Builder, context: Context?) {
        if (context == null) return
        // Unlike the JSON variants there is no duplicate check; a second call adds a second part.
        builder.addFormDataPart("fingerprint_v2", payloadJson(context))
    }

    /** Additive `fingerprint_v2` JSON field for call sites that build a Map body. */
    fun enrichJsonPayload(payload: Map<String, Any?>, context: Context?): Map<String, Any?> {
        // An existing key is kept, and `+` returns a new map, leaving the input map unchanged.
        if (context == null || payload.containsKey("fingerprint_v2")) return payload
        return payload + ("fingerprint_v2" to DeviceIdentifier.makePayload(context))
    }

    /**
     * Merges `fingerprint_v2` into an already-serialized JSON object body. Never
     * overwrites a caller-provided `fingerprint_v2`; a non-object or unparsable
     * body is passed through untouched.
     */
    fun enrichJsonString(body: String, context: Context?): String {
        if (context == null) return body
        return try {
            val element = JsonParser.parseString(body)
            // Arrays and primitives are returned exactly as given.
            if (!element.isJsonObject) return body
            val obj = element.asJsonObject
            if (!obj.has("fingerprint_v2")) {
                obj.add("fingerprint_v2", gson.toJsonTree(DeviceIdentifier.makePayload(context)))
            }
            // Re-serialized with Gson, so formatting can differ from the input even when nothing
            // was added.
            gson.toJson(obj)
        } catch (_: Exception) {
            body
        }
    }

    /** The fingerprint payload as JSON. */
    fun payloadJson(context: Context): String = gson.toJson(DeviceIdentifier.makePayload(context))
}
