package me.didit.sdk.features.kyb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import me.didit.sdk.models.Country

/** What the user has typed and picked on the search screen; lives on the coordinator's drafts. */
internal class KybSearchDraft {
    var initialized by mutableStateOf(false)
    var country by mutableStateOf<Country?>(null)
    var isCountryAutomatic by mutableStateOf(false)
    var usState by mutableStateOf("")
    var companyName by mutableStateOf("")
    var registrationNumber by mutableStateOf("")
}

/** One US state or district: two-letter postal [code] and English [name]. */
data class UsState(val code: String, val name: String)

internal fun String.isUSCountry(): Boolean = trim().equals("US", ignoreCase = true)

/** Registry country code for a search: "US-CA" for a US state, otherwise the alpha-2 code. */
internal fun buildSearchCountryCode(countryAlpha2Code: String, usStateCode: String): String {
    val state = usStateCode.trim().uppercase()
    return if (countryAlpha2Code.isUSCountry() && state.isNotEmpty()) "${countryAlpha2Code.uppercase()}-$state"
    else countryAlpha2Code.uppercase()
}

/** Splits a code built by [buildSearchCountryCode] into (country, state); blank parts are "". */
internal fun splitSearchCountryCode(code: String?): Pair<String, String> {
    val parts = code.orEmpty().trim().uppercase().split("-", limit = 2)
    return parts[0] to parts.getOrElse(1) { "" }
}

internal val US_STATES: List<UsState> = listOf(
    "AL" to "Alabama", "AK" to "Alaska", "AZ" to "Arizona", "AR" to "Arkansas", "CA" to "California",
    "CO" to "Colorado", "CT" to "Connecticut", "DE" to "Delaware", "DC" to "District of Columbia",
    "FL" to "Florida", "GA" to "Georgia", "HI" to "Hawaii", "ID" to "Idaho", "IL" to "Illinois",
    "IN" to "Indiana", "IA" to "Iowa", "KS" to "Kansas", "KY" to "Kentucky", "LA" to "Louisiana",
    "ME" to "Maine", "MD" to "Maryland", "MA" to "Massachusetts", "MI" to "Michigan", "MN" to "Minnesota",
    "MS" to "Mississippi", "MO" to "Missouri", "MT" to "Montana", "NE" to "Nebraska", "NV" to "Nevada",
    "NH" to "New Hampshire", "NJ" to "New Jersey", "NM" to "New Mexico", "NY" to "New York",
    "NC" to "North Carolina", "ND" to "North Dakota", "OH" to "Ohio", "OK" to "Oklahoma", "OR" to "Oregon",
    "PA" to "Pennsylvania", "RI" to "Rhode Island", "SC" to "South Carolina", "SD" to "South Dakota",
    "TN" to "Tennessee", "TX" to "Texas", "UT" to "Utah", "VT" to "Vermont", "VA" to "Virginia",
    "WA" to "Washington", "WV" to "West Virginia", "WI" to "Wisconsin", "WY" to "Wyoming",
).map { (code, name) -> UsState(code, name) }
