package me.didit.sdk.features.signature

/** Why the flow couldn't continue. */
internal enum class SignatureFailure { CONNECTION, SERVER, EXPIRED }
