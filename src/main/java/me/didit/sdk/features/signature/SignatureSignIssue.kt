package me.didit.sdk.features.signature

/**
 * Why a signature could not be applied.
 */
internal enum class SignatureSignIssue { NAME, OFFLINE, UNAVAILABLE }
