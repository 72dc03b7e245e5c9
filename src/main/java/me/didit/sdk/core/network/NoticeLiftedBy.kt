package me.didit.sdk.core.network

/**
 * Reasons a notice is no longer being shown.
 */
enum class NoticeLiftedBy(val value: String) {
    /**
     * Each value is the lowercase snake_case form of its constant name.
     */
    CHECK("check"),
    ANSWER("answer"),
    TRY_AGAIN("try_again"),
    FLOW_ENDED("flow_ended");
}
