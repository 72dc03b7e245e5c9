package me.didit.sdk.ui.flow

/**
 * A step's position: [index] out of [total] for its [feature].
 */
data class NodePosition(
    val feature: FeatureType,
    val index: Int,
    val total: Int,
)
