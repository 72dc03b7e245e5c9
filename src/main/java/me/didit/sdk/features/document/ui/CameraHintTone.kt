/*
 * Classifies camera instruction messages into two tones, so image-quality problems can be shown as
 * warnings.
 */
package me.didit.sdk.features.document.ui

import me.didit.sdk.core.ml.InstructionMessage

enum class CameraHintTone {
    NEUTRAL,
    WARN;

    companion object {
        fun of(instruction: InstructionMessage): CameraHintTone = when (instruction) {
            // Glare, blur and bad exposure give WARN; every other message, including any new enum
            // value, falls through to NEUTRAL.
            InstructionMessage.GLARE,
            InstructionMessage.BLURRY,
            InstructionMessage.TOO_DARK,
            InstructionMessage.TOO_BRIGHT -> WARN

            else -> NEUTRAL
        }
    }
}
