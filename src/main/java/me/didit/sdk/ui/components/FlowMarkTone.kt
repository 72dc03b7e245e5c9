package me.didit.sdk.ui.components

/**
 * In-ring mark tone.
 */
enum class FlowMarkTone { OK, BAD, REVIEW, INFO, NEUTRAL }
