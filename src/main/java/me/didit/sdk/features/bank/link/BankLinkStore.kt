package me.didit.sdk.features.bank.link

/**
 * Persists the per-device artefacts Bank Link needs across a bank hop and a
 * resume code.
 */
internal interface BankLinkStore {
    // The resume token.
    fun readToken(): String?
    fun saveToken(token: String)
    fun clearToken()

    // The `instance_id`.
    fun instanceId(): String

    // The handoff the current bank hop began from.
    fun readHop(): BankLinkHop?
    fun saveHop(hop: BankLinkHop)
    fun clearHop()

    // The resume code.
    fun readResumeCode(): String?
    fun saveResumeCode(code: String)
    fun clearResumeCode()

    // The cached terminal result for replay.
    fun readResult(): BankLinkReplay?
    fun saveResult(replay: BankLinkReplay)
    fun clearResult()
}
