/*
 * Draws one sandbox scenario as a radio-style row. It matches the scenario to the selection by
 * slug string and passes that slug back through onSelect when tapped.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import me.didit.sdk.features.sandbox.SandboxScenario
import me.didit.sdk.ui.components.VfRow

/** Selectable row for one scenario, showing its title and slug. */
@Composable
internal fun ScenarioPageOption(
    scenario: SandboxScenario,
    selected: String,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    // Matching is by plain string, so a selected value that equals no slug leaves every row
    // unselected. Two scenarios with the same slug would both show as selected.
    val isSelected = scenario.slug == selected
    // The slug also serves as the visible description, styled with SlugStyle. The click lambda is
    // remembered with onSelect and scenario as keys.
    VfRow(
        title = scenario.title,
        description = scenario.slug,
        descriptionStyle = SlugStyle,
        modifier = Modifier.selectable(
            selected = isSelected,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = remember(onSelect, scenario) { { onSelect(scenario.slug) } },
        ),
        trailing = { SandboxRadio(selected = isSelected) },
        highlighted = isSelected,
    )
}
