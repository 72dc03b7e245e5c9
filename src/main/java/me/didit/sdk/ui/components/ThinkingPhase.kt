/*
 * Declares three ordered phase values, IN, HOLD and OUT, carrying no data.
 */
package me.didit.sdk.ui.components

internal enum class ThinkingPhase { IN, HOLD, OUT }
