/*
 * One selectable picker option with its label, selection state and action.
 */
package me.didit.sdk.features.kyb.components

internal data class PickerChoice(
    val label: String,
    val isSelected: Boolean,
    val onPick: () -> Unit,
)
