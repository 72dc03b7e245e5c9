/*
 * Suspending source of App Check challenges for a session and purpose, implemented by
 * AppCheckChallengeClient.
 */
package me.didit.sdk.core.appcheck

internal interface AppCheckChallengeSource {
    suspend fun fetch(sessionToken: String, purpose: String): ChallengeResult
}
