package me.didit.sdk.ui.flow

/** Title and text copy for a repeated step. */
internal data class RepeatCopy(
    val title: String,
    val text: String,
)
