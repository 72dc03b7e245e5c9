package me.didit.sdk.core.network

/**
 * Hint describing the connection state behind a network problem, with its wire value.
 */
enum class ConnectionHint(val value: String) {
    /**
     * The lowercase value is the wire form; keep it fixed when renaming an entry.
     */
    NETWORK_LOST("network_lost"),
    REQUEST_FAILED("request_failed"),
    REQUEST_UNANSWERED("request_unanswered"),
    FOREGROUND("foreground"),
}
