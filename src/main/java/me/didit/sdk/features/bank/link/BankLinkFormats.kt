/*
 * Checks strings from the bank-link flow against fixed patterns; each predicate matches one
 * anchored regex against the whole value, so a valid value with extra text fails.
 */
package me.didit.sdk.features.bank.link

// Format predicates for untrusted values (deep link/fragment) in the bank-link flow.
object BankLinkFormats {
    /**
     * Only lowercase hex matches, so an uppercase UUID is rejected.
     */
    private val linkId = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
    private val urlToken = Regex("^blu_[A-Za-z0-9_-]{16,128}$")
    private val clientToken = Regex("^blt_[A-Za-z0-9_-]{16,128}$")
    /**
     * After the prefix comes either 32 hex characters or 1 to 18 digits, then a dot and 16 to 128
     * URL-safe characters.
     */
    private val resumeCode = Regex("^rsc_(?:[0-9a-f]{32}|[0-9]{1,18})\\.[A-Za-z0-9_-]{16,128}$")
    /**
     * Needs at least 20 characters after the prefix, where the tokens need 16.
     */
    private val state = Regex("^bst_[A-Za-z0-9_-]{20,128}$")
    private val linkRef = Regex("^lr_[0-9a-f]{12}$")

    fun isInstanceId(value: String): Boolean = isLinkId(value) // same uuid format as a link id

    fun isLinkId(value: String): Boolean = linkId.matches(value)

    fun isUrlToken(value: String): Boolean = urlToken.matches(value)

    fun isClientToken(value: String): Boolean = clientToken.matches(value)

    fun isResumeCode(value: String): Boolean = resumeCode.matches(value)

    fun isState(value: String): Boolean = state.matches(value)

    fun isLinkRef(value: String): Boolean = linkRef.matches(value)
}
