/*
 * Numbers a stepper node among the features of its own type; an index out of range gives null.
 */
@file:JvmName("FeatureTypeKt")

package me.didit.sdk.ui.flow

/** Computes the X-of-Y node position for the stepper. */
fun nodePosition(features: List<FeatureType>, index: Int): NodePosition? {
    val feature = features.getOrNull(index) ?: return null
    if (feature == FeatureType.UNKNOWN) return NodePosition(feature, 1, 1)
    // For [NFC, LIVENESS, NFC] at index 2, this yields instance 2 of 2.
    val instance = features.take(index + 1).count { it == feature }
    val total = features.count { it == feature }
    return NodePosition(feature, instance, total)
}
