/*
 * Lists the four outcome values that FaceStill.outcome can hold.
 */
package me.didit.sdk.features.face.camera

internal enum class StillOutcome { TAKEN, FAILED, UNAVAILABLE, ERROR }
