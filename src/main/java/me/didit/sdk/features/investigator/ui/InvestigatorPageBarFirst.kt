/*
 * Composable wrapper that draws the investigator bar with the close callback it holds.
 */
package me.didit.sdk.features.investigator.ui

import androidx.compose.runtime.Composable

internal class InvestigatorPageBarFirst(private val onClose: () -> Unit) {

    @Composable
    operator fun invoke() {
        InvestigatorBar(onClose)
    }
}
