/*
 * Renders one proof-of-address document type as a selectable row. Its description lists up to five
 * enabled subtype labels, followed by the type's accepted age window when one is set. The selected
 * state is read from the page, and tapping anywhere on the row calls actions.selectDocument. The
 * RadioButton has no click handler of its own, so it only shows the state.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import me.didit.sdk.features.poa.PoaSubtypes
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.ui.components.VfRow
import me.didit.sdk.ui.components.vfJoinedWithOr
import me.didit.sdk.ui.theme.FlowColors

/**
 * Document-selection row with a themed `RadioButton` as its indicator.
 */
@Composable
internal fun PoaRequirementItem(page: PoaPage, type: POADocumentType, actions: PoaActions) {
    val isSelected = page.selectedType == type
    // The limit of five is applied after filtering, so disabled subtypes do not use up slots.
    val rows = buildList {
        PoaSubtypes.labelsFor(type).forEach { (key, res) ->
            val subtypeConfig = page.subtypesConfig[key]
            // A subtype with no config entry counts as enabled, and only an explicit enabled=false
            // hides it.
            if (subtypeConfig == null || subtypeConfig.enabled) add(res)
        }
    }.take(5).map { stringResource(it) }
    val description = vfJoinedWithOr(rows)
    val ageDesc = page.ageMonths[type]?.let { windowText(it) }
    // Null parts are dropped, so the separator appears only when both parts exist, and the result
    // is an empty string when neither does.
    val tail = listOfNotNull(description, ageDesc).joinToString(" · ")

    // remember keyed on actions and type keeps the same click lambda across recompositions until
    // either key changes.
    VfRow(
        title = stringResource(type.displayNameResId),
        description = tail,
        modifier = Modifier.selectable(
            selected = isSelected,
            role = Role.RadioButton,
            onClick = remember(actions, type) { { actions.selectDocument(type) } },
        ),
        trailing = {
            RadioButton(
                selected = isSelected,
                onClick = null,
                colors = RadioButtonDefaults.colors(
                    selectedColor = FlowColors.current.accent,
                    unselectedColor = FlowColors.current.textSubtle,
                ),
            )
        },
        highlighted = isSelected,
    )
}
