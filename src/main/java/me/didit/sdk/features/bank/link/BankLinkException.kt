package me.didit.sdk.features.bank.link

/**
 * A failure with the contract's safe error code: [status] the HTTP status (0 without a
 * response), [code] a stable machine value, [nextAction] the action the server suggests.
 */
data class BankLinkException(
    val status: Int,
    val code: String,
    val requestId: String? = null,
    val retryAfter: Int? = null,
    val nextAction: String? = null,
    /** Field named by the error body (e.g. "cursor"). */
    val field: String? = null,
    /** The server's own message for the error. */
    val serverMessage: String? = null,
    /** Session status reported along with the error. */
    val linkStatus: String? = null,
) : Exception(code) {

    /** The session is no longer valid (session_invalid / session_expired). */
    val isSessionLost: Boolean
        get() = code == "session_invalid" || code == "session_expired"

    /** The session is gone (404 or not_found). */
    val isNotFound: Boolean
        get() = status == 404 || code == "not_found"

    /** The link's origin is not allowed (link_origin_not_allowed). */
    val isAppNotAllowed: Boolean
        get() = code == "link_origin_not_allowed"

    /** The link is no longer usable (410 or a link_ended / link_expired / link_cancelled code). */
    val isLinkEnded: Boolean
        get() = status == 410 || code == "link_ended" || code == "link_expired" || code == "link_cancelled"

    /** The server rejected the list cursor. */
    val isBadCursor: Boolean
        get() = this.field == "cursor" || code == "invalid_cursor"

    /** Shared instances for a missing response (NETWORK) and a malformed one (MALFORMED). */
    companion object {
        /**
         * Status 0 never satisfies the status checks (404, 410), and neither code matches any of
         * the predicates above, so both read as false everywhere. As data class values, any
         * exception built with the same fields equals these instances.
         */
        val NETWORK = BankLinkException(status = 0, code = "network")
        val MALFORMED = BankLinkException(status = 0, code = "unknown")
    }
}
