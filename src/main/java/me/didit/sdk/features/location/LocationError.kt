/*
 * Location failures are either a payload-free connection error or a server error with an optional
 * message.
 */
package me.didit.sdk.features.location

sealed interface LocationError {
    data object Connection : LocationError
    data class Server(val message: String? = null) : LocationError
}
