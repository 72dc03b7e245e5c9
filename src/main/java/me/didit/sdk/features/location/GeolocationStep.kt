package me.didit.sdk.features.location

import com.google.gson.annotations.SerializedName

/**
 * Server-provided config for a geolocation step. Every field is optional; the derived
 * properties fall back to defaults when a field is absent.
 */
data class GeolocationStep(
    @SerializedName("position_source") val positionSource: String? = null,
    @SerializedName("accuracy_mode") val accuracyMode: String? = null,
    @SerializedName("max_accuracy_radius_m") val maxAccuracyRadiusM: Int? = null,
    /** Unit of the accuracy radius; "imperial" turns on [isImperial]. */
    @SerializedName("max_accuracy_radius_unit") val maxAccuracyRadiusUnit: String? = null,
    @SerializedName("timeout_seconds") val timeoutSeconds: Int? = null,
    @SerializedName("allow_skip") val allowSkip: Boolean? = null,
    @SerializedName("support_email") val supportEmail: String? = null,
    @SerializedName("support_url") val supportUrl: String? = null,
    @SerializedName("challenge") val challenge: GeolocationChallenge? = null
) {
    /** True when the position comes from the IP address only. */
    val isIpOnly: Boolean get() = positionSource == "ip_only"

    /** Challenge nonce, or null when absent or blank. */
    val nonce: String? get() = challenge?.nonce?.takeIf { it.isNotBlank() }

    /** Support URL, or a mailto: link for the support e-mail when no URL is set. */
    val supportUri: String?
        get() = supportUrl?.takeIf { it.isNotBlank() }
            ?: supportEmail?.takeIf { it.isNotBlank() }?.let { "mailto:$it" }

    /**
     * Any mode other than "approximate_allowed", including an absent one, demands a precise fix.
     */
    val requiresPrecise: Boolean get() = accuracyMode != "approximate_allowed"
    /**
     * Falls back to 250 m when unset.
     */
    val radiusM: Int get() = maxAccuracyRadiusM ?: 250
    /**
     * Only a flag: radiusM is returned as given, with no unit conversion.
     */
    val isImperial: Boolean get() = maxAccuracyRadiusUnit == "imperial"
    /**
     * Falls back to 20 s. Multiplying by a Long keeps large values from overflowing Int, e.g. 20
     * gives 20000 ms.
     */
    val timeoutMs: Long get() = (timeoutSeconds ?: 20) * 1000L
}
