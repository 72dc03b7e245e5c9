package me.didit.sdk.features.face.detection

import me.didit.sdk.features.face.models.FaceInstruction

/** The instruction to show plus a closeness score. */
internal data class GateFeedback(val instruction: FaceInstruction, val closenessScore: Double)
