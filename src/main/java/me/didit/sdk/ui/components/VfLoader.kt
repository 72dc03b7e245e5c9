package me.didit.sdk.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Body of a loading [VfScreen]: the large spinner. */
@Composable
fun VfLoader() {
    FlowSpinner(56.dp, 3.dp)
}
