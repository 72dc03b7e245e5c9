package me.didit.sdk.features.signature

/** One captured pen sample, normalised to the pad: [y] spans 0..1 and [x] is in pad widths. */
data class SignaturePoint(val x: Float, val y: Float)
