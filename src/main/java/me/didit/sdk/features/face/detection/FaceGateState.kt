/*
 * Holds a gate's tracking snapshot: feedback and its score, a stillness flag, the chosen
 * GateAction, nullable alignment and grace-pause start times, elapsed time and several counters.
 */
package me.didit.sdk.features.face.detection

import me.didit.sdk.features.face.models.FaceInstruction

internal data class FaceGateState(
    val feedback: FaceInstruction,
    val feedbackScore: Double,
    val isNotMoving: Boolean,
    val action: GateAction,
    val counter: Int,
    val alignmentStartMs: Double?,
    val gracePauseStartMs: Double?,
    val elapsedMs: Double,
    val consecutiveAlignments: Int,
    val consecutiveMoveCloser: Int,
    val consecutiveFaceNotFrontal: Int,
)
