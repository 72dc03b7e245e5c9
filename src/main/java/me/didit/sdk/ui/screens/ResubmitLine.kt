package me.didit.sdk.ui.screens

/** One "what to fix" line: the failed [step] name (null when it has no label) and the [reason] text. */
internal data class ResubmitLine(
    val step: String?,
    val reason: String,
)
