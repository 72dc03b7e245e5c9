package me.didit.sdk.core.appcheck

// Describes an upload that carries an App Check binding.
internal interface AppCheckUpload {
    val sessionToken: String
    val challengePurpose: String
    /**
     * Builds this upload's digest for the given challenge.
     */
    fun digest(challenge: String): String
}
