/*
 * Describes an error screen, meaning its optional title and description, whether retry is offered
 * and which system state it shows, plus ready-made presets for common cases.
 */
package me.didit.sdk.ui.flow

/**
 * Without an explicit kind, retryable errors become OUR_ERROR and the rest NOT_AVAILABLE; every
 * preset sets kind itself.
 */
data class ErrorConfig(
    val title: String? = null,
    val description: String? = null,
    val isRetryable: Boolean,
    val kind: SystemState = if (isRetryable) SystemState.OUR_ERROR else SystemState.NOT_AVAILABLE,
) {
    companion object {
        val DEFAULT = ErrorConfig(isRetryable = true, kind = SystemState.OUR_ERROR)
        val SESSION_EXPIRED = ErrorConfig(isRetryable = false, kind = SystemState.EXPIRED)
        val COULD_NOT_LOAD = ErrorConfig(isRetryable = true, kind = SystemState.COULD_NOT_LOAD)
        val OFFLINE = ErrorConfig(isRetryable = true, kind = SystemState.OFFLINE)
        val STEP_NOT_AVAILABLE = ErrorConfig(isRetryable = false, kind = SystemState.STEP_NOT_AVAILABLE)
        val NOT_AVAILABLE = ErrorConfig(isRetryable = false, kind = SystemState.NOT_AVAILABLE)
    }
}
