package me.didit.sdk.features.location

import com.google.gson.annotations.SerializedName

/**
 * Outcome of a geolocation attempt.
 */
data class GeolocationAnswer(
    @SerializedName("outcome") val outcome: String? = null,
    @SerializedName("attempt") val attempt: Int? = null,
    @SerializedName("attempts_left") val attemptsLeft: Int? = null,
    @SerializedName("retryable") val retryable: Boolean? = null,
    @SerializedName("can_skip") val canSkip: Boolean? = null,
    @SerializedName("place") val place: GeolocationPlace? = null,
    @SerializedName("accuracy_m") val accuracyM: Double? = null,
    @SerializedName("available_areas") val availableAreas: List<GeolocationArea>? = null
)
