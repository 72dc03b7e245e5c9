/*
 * Pairs a camera id with whether it faces front, carrying no label or selector.
 */
package me.didit.sdk.features.document.camera

internal data class CameraOptionDescriptor(
    val id: String,
    val isFront: Boolean,
)
