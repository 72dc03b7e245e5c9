package me.didit.sdk.features.idmethods

/** Live state of the in-app wallet requester shell. */
data class InAppWallet(
    val verificationCode: String? = null,
    val isSubmitting: Boolean = false,
    val isCancelling: Boolean = false,
    val isFinished: Boolean = false,
    val failed: Boolean = false,
    val personalCode: String = "",
)
