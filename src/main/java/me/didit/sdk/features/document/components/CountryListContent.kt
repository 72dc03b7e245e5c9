/*
 * Adds the country picker's items to a caller's LazyListScope instead of composing them itself, so
 * the caller's list owns scrolling and item reuse. Items go in a fixed order: the optional
 * preselected block, the optional "all" header, then the countries. Row bodies, keys and content
 * types come from CountrySelectionModalKt helpers that return lambdas. The shared explained state
 * is handed to those rows, so the row whose reason is shown is held outside the list.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.Country
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The country picker's list rows, added to [scope]: the pinned [preselectedCountry] under its
 * section label and a divider, the "all countries" header when [sectioned], then one row per
 * country keyed by code. Tapping an unsupported row toggles its reason through [explained].
 */
internal fun countryListContent(
    preselectedCountry: Country?,
    sectioned: Boolean,
    countries: List<Country>,
    isCountryEnabled: (Country) -> Boolean,
    selectedCountry: Country?,
    onCountrySelected: (Country) -> Unit,
    disabledLabel: String,
    supportedCodes: Set<String>,
    explained: MutableState<String?>,
    scope: LazyListScope,
) {
    if (preselectedCountry != null) {
        // Keys within one LazyListScope must be unique, so the header and divider use fixed
        // strings.
        scope.item(key = "preselected_header") { CountrySelectionModalKtCountryListSectionLabel(sectioned)() }
        // The key is prefixed so this pinned row is told apart from the same country's row in the
        // full list below.
        scope.item(key = "preselected_${preselectedCountry.code}") {
            // The helper returns a composable lambda, which the trailing () invokes at once.
            CountrySelectionModalKtCountryListPreselectedItem(
                isCountryEnabled, preselectedCountry, selectedCountry, onCountrySelected, disabledLabel,
            )()
        }
        scope.item(key = "preselected_divider") {
            // The line is 1.5 dp of surface1 at 20% alpha. The vertical padding comes before the
            // height and background, so there is a 4 dp transparent gap above and below it.
            Spacer(Modifier.fillMaxWidth().padding(vertical = 4.dp).height(1.5.dp).background(ThemeManager.surface1.copy(alpha = 0.20f)))
        }
    }
    if (sectioned) {
        scope.item(key = "all_header") {
            Text(
                stringResource(R.string.didit_doc_country_all).uppercase(),
                modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                color = FlowColors.current.textSubtle,
                style = FlowType.label,
            )
        }
    }
    // The row content is built once for the whole list and then called with each index, because
    // scope.items(count) supplies indexes rather than Country values.
    val item = CountrySelectionModalKtCountryListItemContent(
        countries, supportedCodes, isCountryEnabled, selectedCountry, onCountrySelected, disabledLabel, explained,
    )
    // Count, key and contentType all derive from the same countries list, which the index below
    // refers to.
    scope.items(
        count = countries.size,
        key = CountrySelectionModalKtCountryListItemKey({ it.code }, countries),
        contentType = CountrySelectionModalKtCountryListItemContentType(CountrySelectionModalKtCountryListDefaultContentType, countries),
    ) { index -> item(index) }
}
