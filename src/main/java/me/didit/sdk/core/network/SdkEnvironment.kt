package me.didit.sdk.core.network

/**
 * Backend environment the SDK talks to.
 *
 * Each environment has its own verification API base URL and its own web base URL.
 */
enum class SdkEnvironment(
    val verificationBaseUrl: String,
    val webBaseUrl: String,
) {
    PRODUCTION(
        verificationBaseUrl = "https://verification.sdk.example",
        webBaseUrl = "https://verify.sdk.example",
    ),
    /**
     * Staging uses the same host layout as production under a staging subdomain, so switching
     * environments changes both URLs together.
     */
    STAGING(
        verificationBaseUrl = "https://verification.staging.sdk.example",
        webBaseUrl = "https://verify.staging.sdk.example",
    ),
}
