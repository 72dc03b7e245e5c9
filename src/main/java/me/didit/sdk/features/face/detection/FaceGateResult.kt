/*
 * Carries one gate outcome: the instruction to show, closeness, capture readiness, progress and
 * the underlying gate state.
 */
package me.didit.sdk.features.face.detection

import me.didit.sdk.features.face.models.FaceInstruction

internal data class FaceGateResult(
    val instruction: FaceInstruction,
    val closenessScore: Double,
    val readyToCapture: Boolean,
    val progress: Double,
    val state: FaceGateState,
)
