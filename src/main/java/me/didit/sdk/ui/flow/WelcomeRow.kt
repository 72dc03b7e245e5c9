package me.didit.sdk.ui.flow

/** One row of the welcome page. [text] may be null. */
data class WelcomeRow(
    val title: String,
    val text: String?,
)
