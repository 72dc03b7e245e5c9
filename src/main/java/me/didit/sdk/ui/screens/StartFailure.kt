package me.didit.sdk.ui.screens

internal enum class StartFailure {
    /** The phone never got a usable reply or the call timed out. */
    NETWORK,

    /** The server returned a server error or a rate limit. */
    SERVER,

    /** The server replied but refused the session. */
    REFUSED;

    companion object {
        /** null/408: no usable reply; 5xx/429: server faults; anything else: refused. */
        fun of(statusCode: Int?) = when {
            // 408 is tested first, so a request timeout counts as NETWORK and not as refused.
            statusCode == null || statusCode == 408 -> NETWORK
            // 429 is below 500, so it needs its own test. Every other code, including 4xx, becomes
            // REFUSED.
            statusCode >= 500 || statusCode == 429 -> SERVER
            else -> REFUSED
        }
    }
}
