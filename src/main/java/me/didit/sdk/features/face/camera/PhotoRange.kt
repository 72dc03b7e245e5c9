/*
 * Holds one photo dimension range as min, max and step.
 */
package me.didit.sdk.features.face.camera

internal data class PhotoRange(val min: Int, val max: Int, val step: Int)
