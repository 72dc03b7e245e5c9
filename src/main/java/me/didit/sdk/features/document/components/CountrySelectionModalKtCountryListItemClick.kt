package me.didit.sdk.features.document.components

import androidx.compose.runtime.MutableState
import me.didit.sdk.models.Country

/**
 * Selects a supported country; for an unsupported one, toggles which country code is shown as
 * explained instead.
 */
internal class CountrySelectionModalKtCountryListItemClick(
    private val supported: Boolean,
    private val onCountrySelected: (Country) -> Unit,
    private val country: Country,
    private val explained: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        // Unsupported countries never reach onCountrySelected.
        if (supported) {
            onCountrySelected(country)
        } else {
            val code = country.code
            // Tapping "FR" twice sets and then clears it, while tapping another unsupported code
            // moves the explanation to that code.
            explained.value = if (code == explained.value) null else code
        }
    }
}
