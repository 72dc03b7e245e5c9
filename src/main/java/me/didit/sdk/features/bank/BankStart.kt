package me.didit.sdk.features.bank

data class BankStart(val verificationId: String, val launcher: BankLauncher) {
    /** Redirect URL, if the launcher is a redirect. */
    val authorizeUrl: String? get() = (launcher as? BankLauncher.Redirect)?.url

    /**
     * Wraps a bare authorize URL in a Redirect launcher, so authorizeUrl returns it.
     */
    constructor(verificationId: String, authorizeUrl: String) :
        this(verificationId, BankLauncher.Redirect(authorizeUrl))
}
