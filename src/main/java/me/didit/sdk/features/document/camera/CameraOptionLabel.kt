/*
 * Pairs a camera id and its front-facing flag with a label string.
 */
package me.didit.sdk.features.document.camera

internal data class CameraOptionLabel(
    val id: String,
    val label: String,
    val isFront: Boolean,
)
