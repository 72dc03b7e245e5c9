/*
 * Holds every argument the country list needs. When it is invoked with a LazyListScope, it
 * forwards all of them, with the scope last, to countryListContent, which fills that scope. The
 * explained MutableState is passed on as the same object, so the rows that countryListContent
 * builds share one toggle state.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import me.didit.sdk.models.Country

class CountrySelectionModalKtExternalSyntheticLambda10(
    private val preselectedCountry: Country?,
    private val sectioned: Boolean,
    private val countries: List<Country>,
    private val isCountryEnabled: (Country) -> Boolean,
    private val selectedCountry: Country?,
    private val onCountrySelected: (Country) -> Unit,
    private val disabledLabel: String,
    private val supportedCodes: Set<String>,
    private val explained: MutableState<String?>,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        countryListContent(
            preselectedCountry,
            sectioned,
            countries,
            isCountryEnabled,
            selectedCountry,
            onCountrySelected,
            disabledLabel,
            supportedCodes,
            explained,
            scope,
        )
    }
}
