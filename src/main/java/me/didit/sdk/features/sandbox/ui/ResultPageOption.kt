/*
 * Draws one sandbox result as a radio-style row. It compares the option with the current
 * selection, colors its icon tile from the option's tone, and hands that same option back through
 * onSelect when tapped.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role

import me.didit.sdk.ui.components.VfRow
import me.didit.sdk.ui.components.VfTile
import me.didit.sdk.ui.components.paint
import me.didit.sdk.ui.theme.FlowColors

/** Selectable row for one result option on the result page. */
@Composable
internal fun ResultPageOption(
    option: SandboxResult,
    selected: SandboxResult,
    colors: FlowColors,
    enabled: Boolean,
    onSelect: (SandboxResult) -> Unit,
) {
    // Every row compares against the same selected value, and enum equality is identity, so at
    // most one row is highlighted at a time.
    val isSelected = option == selected
    // paint returns a color pair destructured as background then foreground: bg fills the tile and
    // fg tints its icon.
    val (bg, fg) = option.tone.paint(colors)
    // The click lambda is remembered with onSelect and option as keys, so it is rebuilt only when
    // one of them changes. When enabled is false the row ignores taps.
    VfRow(
        title = stringResource(option.title),
        description = stringResource(option.text),
        modifier = Modifier.selectable(
            selected = isSelected,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = remember(onSelect, option) { { onSelect(option) } },
        ),
        leading = { VfTile(icon = option.icon, tint = fg, backgroundColor = bg) },
        trailing = { SandboxRadio(selected = isSelected) },
        highlighted = isSelected,
    )
}
