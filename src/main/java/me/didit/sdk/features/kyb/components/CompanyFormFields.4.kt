package me.didit.sdk.features.kyb.components

import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.kyb.KybCompanyTypeOption
import me.didit.sdk.features.kyb.UsState
import me.didit.sdk.features.kyb.isUSCountry
import me.didit.sdk.models.Country
import me.didit.sdk.models.kyb.KybFieldsConfig

// Fields with an error get the error colors, all others the normal ones.
private fun colorsFor(
    errors: Map<String, String>,
    errorColors: TextFieldColors,
    normalColors: TextFieldColors,
    field: String,
): TextFieldColors = if (errors.containsKey(field)) errorColors else normalColors

private fun onFieldChange(
    onChange: (String) -> Unit,
    onStateChange: (CompanyFormState) -> Unit,
    field: String,
    buildState: () -> CompanyFormState,
) {
    onChange(field)
    // Editing either registrationNumber or taxNumber reports both as changed, so whatever onChange
    // does for one field also runs for the other.
    if (field == "registrationNumber" || field == "taxNumber") {
        onChange("registrationNumber")
        onChange("taxNumber")
    }
    onStateChange(buildState())
}

private fun isFieldShown(config: KybFieldsConfig, field: String): Boolean = config.isShown(field)

private fun isFieldRequired(config: KybFieldsConfig, field: String): Boolean = config.isRequired(field)

private fun trackPosition(
    modifier: Modifier,
    positions: MutableMap<String, Int>,
    key: String,
): Modifier = modifier.onGloballyPositioned { coords ->
                    positions[key] = coords.positionInParent().y.toInt()
                }

private fun selectCompanyType(state: CompanyFormState, option: KybCompanyTypeOption): CompanyFormState =
    state.copy(companyType = option.label)

private fun updateStateField(
    onStateChange: (CompanyFormState) -> Unit,
    state: CompanyFormState,
    newCompanyName: String,
) {
    val updated = state.copy(companyName = newCompanyName)
    onStateChange(updated)
}

private fun onCountrySelected(
    onFocus: (String) -> Unit,
    showRegion: Boolean,
    state: CompanyFormState,
    onStateChange: (CompanyFormState) -> Unit,
    expandedCompanyType: MutableState<Boolean>,
    countryPickerExpanded: MutableState<Boolean>,
    country: Country,
) {
    onFocus("countryCode")
    val isUs = isUSCountry(country.alpha2Code)
    val previous = state.countryCode.trim()
    // A different country invalidates the chosen company type.
    val changed = previous.isNotEmpty() && !country.alpha2Code.equals(previous, ignoreCase = true)
    // An empty previous code means a first pick, which is not treated as a change. The
    // case-insensitive match means "us" followed by "US" keeps the company type.
    if (changed) {
        expandedCompanyType.value = false
    }
    // The region is cleared only when it is shown and the new country is not the US. Picking the
    // US keeps the earlier region.
    onStateChange(
        state.copy(
            countryCode = country.alpha2Code,
            region = if (showRegion && !isUs) "" else state.region,
            companyType = if (changed) "" else state.companyType,
        ),
    )
    countryPickerExpanded.value = false
}

private fun selectRegion(state: CompanyFormState, region: UsState): CompanyFormState =
    state.copy(region = region.code)

private fun onPhoneCountrySelected(
    onStateChange: (CompanyFormState) -> Unit,
    state: CompanyFormState,
    alpha2: String,
) {
    val callingCode = CountryUtils.alpha2ToCallingCode(alpha2)
    // If no calling code is found, the prefix falls back to "1", but alpha2 is still stored as
    // given.
    val updated = state.copy(
        phoneCountryCodePrefix = callingCode ?: "1",
        phoneCountryAlpha2 = alpha2,
    )
    onStateChange(updated)
}
