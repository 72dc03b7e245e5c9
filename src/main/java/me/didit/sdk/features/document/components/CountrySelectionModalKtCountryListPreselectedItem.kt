/*
 * Renders the preselected country as a single list row. The row is enabled according to
 * isCountryEnabled and is marked selected when its code matches the current selection's code.
 */
package me.didit.sdk.features.document.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import me.didit.sdk.models.Country

internal class CountrySelectionModalKtCountryListPreselectedItem(
    private val isCountryEnabled: (Country) -> Boolean,
    private val preselectedCountry: Country,
    private val selectedCountry: Country?,
    private val onCountrySelected: (Country) -> Unit,
    private val disabledLabel: String,
) {

    @Composable
    operator fun invoke() {
        val enabled = isCountryEnabled(preselectedCountry)
        val selected = preselectedCountry.code == selectedCountry?.code
        // Unlike the indexed rows, this click always selects the country, with no supported check
        // or explained toggle.
        val onClick = remember(onCountrySelected, preselectedCountry) {
            { onCountrySelected(preselectedCountry) }
        }
        CountryListItem(
            country = preselectedCountry,
            onClick = onClick,
            enabled = enabled,
            disabledLabel = disabledLabel,
            isSelected = selected,
        )
    }
}
