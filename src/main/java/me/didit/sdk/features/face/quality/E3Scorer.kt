/*
 * Single-method interface that maps an E3Planes input to a Double score.
 */
package me.didit.sdk.features.face.quality

internal fun interface E3Scorer {
    fun score(planes: E3Planes): Double
}
