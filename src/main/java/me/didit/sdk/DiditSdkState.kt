package me.didit.sdk

/** Lifecycle of a verification start, exposed as [DiditSdk.state]. */
sealed class DiditSdkState {
    /** No verification is running. */
    data object Idle : DiditSdkState()

    /** The session's current step is being fetched. */
    data object Loading : DiditSdkState()

    /** A session is being created from a workflow id. */
    data object CreatingSession : DiditSdkState()

    /** The session step has loaded; the flow can be shown. */
    data object Ready : DiditSdkState()

    /** Starting the verification failed. */
    data class Error(val message: String) : DiditSdkState()
}
