package me.didit.sdk.features.signature.ui

/**
 * How a field cell reads on screen.
 */
enum class SignatureFieldLook { EMPTY, ACTIVE, ERROR, FILLED, PREFILLED }
