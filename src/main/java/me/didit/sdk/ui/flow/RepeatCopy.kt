package me.didit.sdk.ui.flow

/** Title and text copy for a repeated step. */
data class RepeatCopy(
    val title: String,
    val text: String,
)
