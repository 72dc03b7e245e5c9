/*
 * Lists the three gate decisions a FaceGateState can record as its action.
 */
package me.didit.sdk.features.face.detection

internal enum class GateAction {
    ADVANCE,
    GRACE,
    RESET,
}
