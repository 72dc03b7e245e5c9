/*
 * Runs a registry search from the screen's inputs. The US state, name and registration number are
 * read through property references when the function runs. It suspends until the coordinator's
 * search returns.
 */
package me.didit.sdk.features.kyb.ui

import me.didit.sdk.features.kyb.KybCoordinator
import kotlin.reflect.KProperty0
import me.didit.sdk.features.kyb.buildSearchCountryCode
import me.didit.sdk.models.Country

private suspend fun searchCompanyFromScreen(
    coordinator: KybCoordinator,
    selectedCountry: Country,
    selectedUsState: KProperty0<String>,
    companyName: KProperty0<String>,
    registrationNumber: KProperty0<String>,
) {
    // The screen's state delegates are read when the search actually runs.
    val usStateCode by selectedUsState
    val companyNameValue by companyName
    val registrationNumberValue by registrationNumber
    val countryCode = buildSearchCountryCode(
        countryAlpha2Code = selectedCountry.alpha2Code,
        usStateCode = usStateCode,
    )
    // A country is required here, and whitespace is trimmed from the name and number before
    // searching.
    coordinator.searchCompany(
        countryCode = countryCode,
        companyName = companyNameValue.trim(),
        registrationNumber = registrationNumberValue.trim(),
    )
}
