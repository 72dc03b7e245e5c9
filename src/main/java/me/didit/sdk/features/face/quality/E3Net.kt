/*
 * Scores planes by passing itself to netScore, which reads all five properties.
 */
package me.didit.sdk.features.face.quality

class E3Net(
    val mu: Double,
    val sd: Double,
    val c1: E3Layer,
    val blocks: List<E3Block>,
    val scoreLayer: E3Layer,
) : E3Scorer {
    override fun score(planes: E3Planes): Double = netScore(this, planes)
}
