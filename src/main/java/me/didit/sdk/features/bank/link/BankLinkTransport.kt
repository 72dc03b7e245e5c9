package me.didit.sdk.features.bank.link

/** The API transport — redeem, resume, and the credential-bearing session. */
internal interface BankLinkTransport {
    @Throws(BankLinkException::class)
    suspend fun redeem(token: String, instanceId: String?, presentation: String, sdkVersion: String?): LinkRedeemed
    @Throws(BankLinkException::class)
    suspend fun resume(resumeCode: String, instanceId: String?): LinkRedeemed
    /** A session whose calls carry [credential]. */
    fun session(credential: String): BankLinkSession
}
