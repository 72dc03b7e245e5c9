/*
 * Enumerates five tones: review, danger, neutral, success and info.
 */
package me.didit.sdk.ui.components

enum class ProblemTone {
    REVIEW,
    DANGER,
    NEUTRAL,
    SUCCESS,
    INFO
}
