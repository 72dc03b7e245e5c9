package me.didit.sdk.core.appcheck

/** Abstraction over the integrity token provider. */
internal interface IntegrityTokenSource {

    /** Prepares the provider ahead of token requests. */
    fun warmUp()

    /** Obtains an integrity outcome bound to [digest]. */
    suspend fun requestToken(digest: String): IntegrityOutcome
}
