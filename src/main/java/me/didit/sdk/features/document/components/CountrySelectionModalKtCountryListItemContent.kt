/*
 * Renders one row of the country list by index. It looks up the country and works out whether its
 * code is supported, enabled, selected and currently explained, then draws it with
 * CountryListItem. The explained state is shared with the click handler, so tapping an unsupported
 * row changes which row shows its not-accepted description.
 */
package me.didit.sdk.features.document.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import me.didit.sdk.models.Country

class CountrySelectionModalKtCountryListItemContent(
    private val items: List<Country>,
    private val supportedCodes: Set<String>,
    private val isCountryEnabled: (Country) -> Boolean,
    private val selectedCountry: Country?,
    private val onCountrySelected: (Country) -> Unit,
    private val disabledLabel: String,
    private val explained: MutableState<String?>,
) {

    @Composable
    operator fun invoke(index: Int) {
        val country = items[index]
        val supported = supportedCodes.contains(country.code)
        val enabled = isCountryEnabled(country)
        val isExplained = explained.value == country.code
        // Matching is by code, so a null selection matches no row.
        val selected = country.code == selectedCountry?.code
        // The explained state is not a key here, because the handler reads and writes the same
        // MutableState on each click.
        val onClick = remember(supported, onCountrySelected, country) {
            CountrySelectionModalKtCountryListItemClick(supported, onCountrySelected, country, explained)
        }
        CountryListItem(
            country = country,
            onClick = onClick,
            enabled = enabled,
            disabledLabel = disabledLabel,
            isSupported = supported,
            showNotAcceptedDescription = isExplained,
            isSelected = selected,
        )
    }
}
