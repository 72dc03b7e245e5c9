package me.didit.sdk.features.signature

/** A field's box: position and size. */
data class SignatureFieldBox(val x: Float, val y: Float, val width: Float, val height: Float)
