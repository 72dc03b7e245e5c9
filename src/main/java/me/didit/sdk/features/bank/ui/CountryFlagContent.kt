/*
 * A composable callable that draws the remote flag for a country at a fixed 21 dp, keyed by the
 * country code.
 */
package me.didit.sdk.features.bank.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView

internal class CountryFlagContent(private val country: Country) {
    /**
     * clearAndSetSemantics with an empty block removes the flag's own semantics and adds none in
     * their place.
     */
    @Composable
    operator fun invoke() {
        // The flag is hidden from accessibility services.
        RemoteFlagView(
            countryCode = country.code,
            size = 21.dp,
            modifier = Modifier.clearAndSetSemantics { },
        )
    }
}
