package me.didit.sdk.features.face

import com.google.gson.Gson

/**
 * Synthesizes axios-shaped error JSON describing a failed face upload, exposed as
 * [errorMessage].
 */
internal class UploadFailure private constructor(val errorMessage: String) {
    companion object {
        private val gson = Gson()
        /**
         * This one map is reused in every body. Insertion order keeps "method" before "url" in the
         * JSON.
         */
        private val CONFIG = linkedMapOf("method" to "post", "url" to "/v1/face/analyze/")

        /** Non-2xx response: 4xx maps to ERR_BAD_REQUEST, anything else to ERR_BAD_RESPONSE. */
        fun http(status: Int): UploadFailure {
            // A linked map makes Gson write keys in this order. Examples: 404 gives
            // ERR_BAD_REQUEST, and 503 or 302 give ERR_BAD_RESPONSE.
            val body = linkedMapOf<String, Any?>(
                "message" to "Request failed with status code $status",
                "name" to "AxiosError",
                "code" to (if (status in 400..499) "ERR_BAD_REQUEST" else "ERR_BAD_RESPONSE"),
                "status" to status,
                "config" to CONFIG,
            )
            return UploadFailure(gson.toJson(body))
        }

        /** Transport or timeout failure. */
        fun transport(timedOut: Boolean): UploadFailure {
            // Transport bodies have no "status" key. The timeout message names 25000ms whatever
            // the actual timeout was.
            val body = linkedMapOf<String, Any?>(
                "message" to (if (timedOut) "timeout of 25000ms exceeded" else "Network Error"),
                "name" to "AxiosError",
                "code" to (if (timedOut) "ECONNABORTED" else "ERR_NETWORK"),
                "config" to CONFIG,
            )
            return UploadFailure(gson.toJson(body))
        }
    }
}
