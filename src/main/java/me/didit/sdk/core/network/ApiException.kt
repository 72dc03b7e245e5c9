/*
 * Carries a failed API call's HTTP status, message, optional error code and JSON body, with flags
 * derived from status and message.
 */
package me.didit.sdk.core.network

import com.google.gson.JsonObject

class ApiException(
    val statusCode: Int,
    override val message: String,
    val errorCode: String? = null,
    val responseBody: JsonObject? = null
) : Exception(message) {
    val isForbidden: Boolean get() = statusCode == 403
    /**
     * Needs the exact message "Invalid OTP"; any other 400 message gives false.
     */
    val isIncorrectCode: Boolean get() = statusCode == 400 && message == "Invalid OTP"
    /**
     * True for both 400 and 403, so it overlaps both flags above.
     */
    val isRefusedCode: Boolean get() = statusCode == 400 || statusCode == 403
}
