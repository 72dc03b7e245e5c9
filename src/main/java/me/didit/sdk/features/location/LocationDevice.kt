package me.didit.sdk.features.location

/**
 * Device abstraction so the location logic can be driven by a fake in tests.
 */
interface LocationDevice {
    /** Whether the location permission is declared. */
    fun permissionDeclared(): Boolean

    /** Whether location services are enabled. */
    fun servicesEnabled(): Boolean

    /** Whether the system permission prompt can no longer be shown. */
    fun promptBlocked(): Boolean

    /** Current permission grant. */
    fun grant(): LocationGrant

    /** Whether a location provider is available for the given grant. */
    fun hasProvider(grant: LocationGrant): Boolean

    /** Collects a location fix within [timeoutMs], reporting progress through [onProgress]. */
    suspend fun collect(timeoutMs: Long, targetAccuracyM: Int, onProgress: (Float?) -> Unit): LocationFix?

    /** Launch the platform multi-permission request; resolves per-permission grants. */
    suspend fun requestPermission(): Map<String, Boolean>
}
