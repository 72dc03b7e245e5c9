package me.didit.sdk.features.signature

/**
 * Screens of the signing flow.
 */
enum class SignatureScreen {
    LOADING, INTRO, REVIEW, SUMMARY, CODE, SIGNING, SIGNED, DECLINED, FAILED, EXPIRED,
    /**
     * Entry order sets ordinal and values() order, so reordering changes both.
     */
    CHANGED,
    ENDED,
    TOO_LARGE,
}
