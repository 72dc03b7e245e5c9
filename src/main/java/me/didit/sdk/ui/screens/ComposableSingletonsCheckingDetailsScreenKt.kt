/*
 * Holds one shared composable lambda that draws a FlowSpinner with 56.dp and 3.dp.
 */
package me.didit.sdk.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.components.FlowSpinner

internal object `ComposableSingletons$CheckingDetailsScreenKt` {
    val `lambda-1`: @Composable () -> Unit = {
        FlowSpinner(56.dp, 3.dp)
    }
}
