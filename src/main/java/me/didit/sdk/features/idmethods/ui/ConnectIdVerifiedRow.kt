/*
 * Renders one identity detail as a two-line block: the label resource resolved to text above the
 * value, with the label in the subtle color and the value in the heading color. The block spans
 * the full width with fixed padding and 2dp between the lines.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import me.didit.sdk.features.idmethods.IdentityField
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

// One label/value row of the Connect ID verified identity table, merged for accessibility
// and tagged per field.

internal class ConnectIdVerifiedRow(
    private val field: IdentityField,
    private val label: Int,
    private val value: String,
) {
    @Composable operator fun invoke() {
        // Merging descendants makes screen readers announce label and value as one element; the
        // test tag uses the lowercased field name, so a field whose name is FIRST_NAME gets the
        // tag connectid-detail-first_name.
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)
                        .semantics(mergeDescendants = true) {}
                        .testTag("connectid-detail-${field.name.lowercase()}"),
        ) {
            Text(stringResource(label), color = FlowColors.current.textSubtle, style = FlowType.rowText)
            Text(value, color = FlowColors.current.heading, style = FlowType.rowTitle)
        }
    }
}
