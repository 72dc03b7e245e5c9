/*
 * Compose pieces for choosing a US state from the fixed US_STATES list: a button row showing the
 * current choice and a full-height bottom sheet listing every state. The caller holds the choice
 * as a code string. The button turns that code into a state name for display. The sheet checks the
 * row whose code matches, reports a tapped UsState through onSelect, and then calls onDismiss. The
 * caller's string is uppercased before each comparison, so a lowercase code still matches the
 * uppercase codes in the list.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.kyb.US_STATES
import me.didit.sdk.features.kyb.UsState
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/** Row showing the chosen US state (by [text], its code) that opens the state picker. */
@Composable
internal fun UsStateSelectorButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // An unknown code is shown as given. For example, "ca" shows California, "XX" shows XX, and an
    // empty string falls through to the placeholder below.
    val name = US_STATES.firstOrNull { it.code == text.uppercase() }?.name ?: text
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingLG, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty name shows the state label in the placeholder color in place of a chosen state.
        Text(
            text = name.ifEmpty { stringResource(R.string.didit_kyb_search_us_state_label) },
            color = if (name.isEmpty()) ThemeManager.placeholder else ThemeManager.pillText,
            style = FlowType.rowText,
            modifier = Modifier.weight(1f),
        )
        // The arrow has a null content description, so screen readers skip it.
        Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, tint = ThemeManager.pillText, modifier = Modifier.size(20.dp))
    }
}

/** Bottom sheet listing every US state; picking one reports it and closes the sheet. */
@Composable
internal fun UsStateSelectionModal(selected: String, onSelect: (UsState) -> Unit, onDismiss: () -> Unit) {
    // A height fraction of 1f opens the sheet at full height, and statusBarsPadding below keeps
    // the title clear of the status bar.
    SdkBottomSheet(onDismissRequest = onDismiss, containerColor = FlowColors.current.ground, fillMaxHeightFraction = 1f) {
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            Text(
                text = stringResource(R.string.didit_kyb_search_us_state_label),
                color = FlowColors.current.heading,
                style = FlowType.sheetTitle,
                modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp),
            )
            // weight(1f) gives the list the height left under the title, so it scrolls inside that
            // space.
            LazyColumn(modifier = Modifier.weight(1f).padding(horizontal = 32.dp)) {
                // Rows are keyed by state code, which is unique in US_STATES. A tap reports the
                // state first and then closes the sheet.
                items(US_STATES, key = { it.code }) { state ->
                    StateListItem(
                        state = state,
                        isSelected = state.code == selected.uppercase(),
                        onClick = {
                            onSelect(state)
                            onDismiss()
                        },
                    )
                }
            }
        }
    }
}

/**
 * One state row. The whole row is the tap target, and the check mark shows only on the selected
 * row.
 */
@Composable
internal fun StateListItem(state: UsState, isSelected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = state.name, color = FlowColors.current.heading, style = FlowType.rowText, modifier = Modifier.weight(1f))
        if (isSelected) Icon(Icons.Default.Check, contentDescription = null, tint = ThemeManager.button1, modifier = Modifier.size(18.dp))
    }
}
