/*
 * Shows a 21 dp remote flag for a country code. It lowercases the code first and clears the flag's
 * semantics so accessibility services do not announce it.
 */
package me.didit.sdk.features.bank.link.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.components.RemoteFlagView

@Composable
private fun CountryFlag(code: String) {
    RemoteFlagView(code.lowercase(), 21.dp, modifier = Modifier.clearAndSetSemantics {})
}
