package me.didit.sdk.core.network

/**
 * Errors that can occur during API operations.
 */
sealed class ApiError : Exception() {
    /**
     * Invalid or malformed URL.
     */
    object InvalidUrl : ApiError() {
        /**
         * Exception() is built without a message, so each case overrides message; otherwise it
         * would be null.
         */
        override val message: String = "Invalid URL"
    }

    /**
     * Invalid or unexpected response from server.
     */
    object InvalidResponse : ApiError() {
        override val message: String = "Invalid response from server"
    }

    /**
     * Server returned an error response.
     */
    data class ServerError(
        val errorMessage: String,
        val statusCode: Int,
        val maxAgeMonths: Int? = null
    ) : ApiError() {
        /**
         * The server's text becomes the message. isPhoneValidationError and isEmailValidationError
         * match substrings of it, ignoring case.
         */
        override val message: String = errorMessage
    }

    /**
     * HTTP status error without detailed message.
     */
    data class HttpError(val statusCode: Int) : ApiError() {
        override val message: String = "HTTP error: $statusCode"
    }

    /**
     * Network connectivity error.
     */
    data class NetworkError(override val cause: Throwable) : ApiError() {
        /**
         * If the cause has no localized message, this reads "Network error: null".
         */
        override val message: String = "Network error: ${cause.localizedMessage}"
    }

    /**
     * Failed to parse response data.
     */
    data class DecodingError(override val cause: Throwable) : ApiError() {
        override val message: String = "Decoding error: ${cause.localizedMessage}"
    }

    companion object {
        /**
         * Creates an ApiError from an HTTP status code.
         */
        fun fromHttpStatus(statusCode: Int, responseBody: String? = null): ApiError {
            // Always yields HttpError, so only the status-based checks below can be true for its
            // result.
            return HttpError(statusCode)
        }
    }

    /**
     * Check if this error indicates the session has expired (HTTP 403).
     */
    val isForbidden: Boolean
        get() = this is HttpError && statusCode == 403

    /**
     * Same as isForbidden: any 403 HttpError counts as expired, while a ServerError with status
     * 403 does not.
     */
    val isSessionExpired: Boolean
        get() = isForbidden

    /**
     * Check if this error indicates invalid phone number.
     */
    val isPhoneValidationError: Boolean
        get() = this is ServerError && errorMessage.contains("Invalid phone", ignoreCase = true)

    /**
     * Check if this error indicates invalid email.
     */
    val isEmailValidationError: Boolean
        get() = this is ServerError && errorMessage.contains("Invalid email", ignoreCase = true)

    val isRateLimited: Boolean
        get() = this is HttpError && statusCode == 429

    /**
     * Only HttpError is considered, so a ServerError with a 5xx statusCode is not counted.
     */
    val isServerSideError: Boolean
        get() = (this is HttpError && statusCode in 500..599)
}
