package me.didit.sdk.features.location

/**
 * States of the location verification screen.
 */
internal sealed interface LocationScreen {
    /**
     * Defaults to false, so Loading, Locating and Verified never offer a skip; only states that
     * override it can.
     */
    val canSkip: Boolean get() = false

    data object Loading : LocationScreen

    data class Intro(
        override val canSkip: Boolean = false,
    ) : LocationScreen

    data class Locating(
        /** Current fix accuracy in meters, when known. */
        val accuracyM: Float? = null,
        val imperial: Boolean = false,
    ) : LocationScreen

    data class Verified(
        val place: GeolocationPlace?,
        /** Accuracy in meters, when known. */
        val accuracyM: Double?,
        val imperial: Boolean,
        val checkedAtMillis: Long,
    ) : LocationScreen

    /**
     * Both place and areas are carried so the screen can show them.
     */
    data class OutsideArea(
        val place: GeolocationPlace?,
        val areas: List<GeolocationArea>,
        override val canSkip: Boolean = false,
        val supportUri: String? = null,
    ) : LocationScreen

    /** Location access or location services are unavailable. */
    data class AccessOff(
        val servicesOff: Boolean,
        val openSettings: Boolean,
        override val canSkip: Boolean,
    ) : LocationScreen

    /**
     * Check noFix rather than a null accuracyM to tell that nothing was measured; accuracyM is
     * null whenever accuracy is unknown.
     */
    data class LowAccuracy(
        /** Last measured accuracy in meters, when known. */
        val accuracyM: Double?,
        val requiredM: Int,
        val imperial: Boolean,
        val attempt: Int,
        val maxAttempts: Int,
        /** True when there is no measurement at all. */
        val noFix: Boolean = false,
        override val canSkip: Boolean = false,
    ) : LocationScreen

    data class Vpn(
        override val canSkip: Boolean = false,
    ) : LocationScreen
}
