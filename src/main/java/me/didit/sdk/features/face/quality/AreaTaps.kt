package me.didit.sdk.features.face.quality

/** Area resampling: the fractional coverage of each source pixel for one output pixel. */
internal class AreaTaps(val start: Int, val weights: DoubleArray)
