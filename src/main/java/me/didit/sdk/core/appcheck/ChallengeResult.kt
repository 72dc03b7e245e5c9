package me.didit.sdk.core.appcheck

/** Result of a challenge request. */
internal sealed interface ChallengeResult {

    /** A challenge value to be digested into the attestation nonce. */
    data class Challenge(val value: String) : ChallengeResult

    /** The challenge limit is reached. */
    data object LimitReached : ChallengeResult

    /** No challenge could be obtained. */
    data object Unavailable : ChallengeResult
}
