/*
 * Holds a place's city and country code and builds a display string from them, turning the code
 * into a country name through CountryUtils.
 */
package me.didit.sdk.features.location

import com.google.gson.annotations.SerializedName
import me.didit.sdk.core.utils.CountryUtils

/** A place given by country code and city. */
data class GeolocationPlace(
    @SerializedName("country_code") val countryCode: String? = null,
    @SerializedName("city") val city: String? = null
) {
    val displayName: String? get() {
        // Blank values are dropped along with nulls, so a blank city gives just the country name.
        val parts = listOfNotNull(
            city?.takeIf { it.isNotBlank() },
            countryCode?.takeIf { it.isNotBlank() }?.let { CountryUtils.getCountryName(it) }
        )
        // A city and a code join as "city, country name"; if both are missing, the result is null,
        // not an empty string.
        return parts.joinToString(", ").ifEmpty { null }
    }
}
