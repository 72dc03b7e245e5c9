/*
 * Shows camera options in a bottom sheet as a radio group, marking each option whose id equals
 * selectedId; none is marked when selectedId is null or matches nothing. The sheet keeps no state
 * of its own. The mark moves only when the caller passes a new selectedId.
 */
package me.didit.sdk.features.document.camera

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.FlowRow
import me.didit.sdk.ui.components.FlowSheetHeader
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.ThemedRadioIndicator
import me.didit.sdk.ui.theme.FlowColors

/**
 * Sheet listing the cameras to choose from, the one with [selectedId] marked. Picking one reports
 * it through [onSelected] and closes the sheet.
 */
@Composable
fun CameraSwitchSheet(
    options: List<CameraOption>,
    selectedId: String?,
    onSelected: (CameraOption) -> Unit,
    onDismiss: () -> Unit,
) {
    SdkBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = FlowColors.current.surface,
        fillMaxHeightFraction = null,
    ) {
        FlowSheetHeader(stringResource(R.string.didit_camera_switch), onDismiss)
        // selectableGroup marks the rows as one group for accessibility, which pairs with
        // Role.RadioButton on each row.
        Column(Modifier.padding(bottom = 16.dp).selectableGroup()) {
            options.forEach { option ->
                val selected = option.id == selectedId
                Column(
                    Modifier.clickable(role = Role.RadioButton) {
                        // onSelected runs before onDismiss, so the choice is reported before the
                        // sheet is asked to close.
                        onSelected(option)
                        onDismiss()
                    },
                ) {
                    FlowRow(title = option.label, trailing = { ThemedRadioIndicator(selected) })
                }
            }
        }
    }
}
