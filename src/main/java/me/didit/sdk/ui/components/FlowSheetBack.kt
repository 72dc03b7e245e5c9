package me.didit.sdk.ui.components

/** The back action of a [FlowSheet] header: its accessible [label] and what it does. */
internal data class FlowSheetBack(val label: String, val onClick: () -> Unit)
