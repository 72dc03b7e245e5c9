package me.didit.sdk.features.face.quality

/** Y, Cb and Cr planes produced by the preprocessing path. */
class E3Planes(val y: FloatArray, val u: FloatArray, val v: FloatArray)
