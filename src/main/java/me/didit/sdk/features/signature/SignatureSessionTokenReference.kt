/*
 * Lets the client's session token be read by calling this object.
 */
package me.didit.sdk.features.signature

import me.didit.sdk.core.network.ApiClient

/** Reference to [ApiClient.sessionToken]. */
internal class SignatureSessionTokenReference(private val receiver: ApiClient) {
    /**
     * Reads the property anew on each call, never caching it.
     */
    operator fun invoke(): String? = receiver.sessionToken
}
