package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.Composable
import me.didit.sdk.R
import me.didit.sdk.ui.components.VfRow

/** Row of the accepted-documents list. */
@Composable
internal fun PoaAcceptedListItem(label: String, overrideMonths: Int?, months: Int?) {
    // Only show the window when the override differs from the default months.
    val message = overrideMonths?.takeIf { it != months }?.let { windowText(it) }
    // Subtitle is null when there is no override or it equals months, e.g. 3 and 3.
    VfRow(title = label, description = message, icon = R.drawable.didit_ic_flow_check)
}
