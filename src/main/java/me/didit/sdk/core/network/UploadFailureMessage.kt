package me.didit.sdk.core.network

/**
 * Formats the error text shown when a capture cannot be uploaded.
 */
object UploadFailureMessage {

    /**
     * For example, http(503, "/v1/upload/") gives "HTTP 503 from /v1/upload/".
     */
    fun http(statusCode: Int, endpoint: String): String =
        "HTTP $statusCode from $endpoint"
}
