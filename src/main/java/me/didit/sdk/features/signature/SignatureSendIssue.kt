package me.didit.sdk.features.signature

/**
 * Why sending a signing code failed.
 */
internal enum class SignatureSendIssue { UNAVAILABLE, OFFLINE }
