package me.didit.sdk.features.location

import com.google.gson.annotations.SerializedName
import me.didit.sdk.core.utils.CountryUtils

/** An area listed in a [GeolocationAnswer]'s available areas. */
data class GeolocationArea(
    @SerializedName("kind") val kind: String? = null,
    @SerializedName("label") val label: String? = null,
    @SerializedName("country") val country: String? = null
) {
    // Prefer the country name for country areas; fall back to the label.
    val displayName: String? get() {
        // A null or blank country falls through to the label even for country areas, so the result
        // may be null.
        if (kind == "country" && !country.isNullOrBlank()) {
            return CountryUtils.getCountryName(country)
        }
        return label
    }
}
