/*
 * Composable wrapper that draws the investigator bar with its stored close callback.
 */
package me.didit.sdk.features.investigator.ui

import androidx.compose.runtime.Composable

internal class InvestigatorPageBarSecond(private val onClose: () -> Unit) {

    @Composable
    operator fun invoke() {
        InvestigatorBar(onClose)
    }
}
