package me.didit.sdk.core.utils

/**
 * Switch for the SDK's debug logging. Every log call goes through android.util.Log behind a check
 * of [isEnabled]; the configuration sets it when the SDK starts.
 */
object SdkLogger {
    /** True when the integrator turned logging on. */
    @Volatile
    var isEnabled: Boolean = false
}
