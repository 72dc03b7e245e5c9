package me.didit.sdk.core.utils

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Stores the per-verification geolocation country hint.
 *
 * Priority for the country:
 * 1. Backend-detected country for the current session (ISO 3166-1 alpha-2).
 * 2. Device locale country (e.g. `Locale.getDefault().country` → `"MX"`).
 */
object GeolocationManager {

    // Legacy prefs namespace cleared by initialize().
    private const val LEGACY_PREFS_NAME = "didit_geolocation"

    /** The per-verification country hint, or null when none is known. */
    private val _detectedCountry = MutableStateFlow<String?>(null)
    val detectedCountry: StateFlow<String?> = _detectedCountry.asStateFlow()

    // Per-session state for the backend-detected country.
    private var sessionId: String? = null
    private var backendCountry: String? = null

    /**
     * Clears the legacy prefs namespace.
     */
    fun initialize(context: Context) {
        context.applicationContext
            .getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    /**
     * Sets the country used for the current verification session.
     *
     * A new verification session (different `sessionId`) clears any previously cached
     * backend-detected country. A valid alpha-2 `sessionDetectedCountry` then becomes the source
     * of truth; otherwise the device locale is used. The resulting country is published on
     * [detectedCountry].
     */
    @Synchronized
    fun update(sessionId: String, sessionDetectedCountry: String?) {
        // A new session drops the earlier backend country first, so it never carries over; within
        // the same session it is kept.
        if (sessionId != this.sessionId) {
            this.sessionId = sessionId
            this.backendCountry = null
        }

        // For example " mx " becomes "MX"; "MEX", "" or null give null and are ignored.
        val normalized = sessionDetectedCountry
            ?.trim()
            ?.uppercase(Locale.ROOT)
            ?.takeIf { it.isAlpha2() }
        // An invalid or missing value leaves an earlier valid backend country for this session in
        // place.
        if (normalized != null) {
            this.backendCountry = normalized
        }

        // The device locale is read again on every update and may yield null, which is then
        // published.
        _detectedCountry.value = backendCountry ?: getDeviceLocaleCountry()
    }

    /**
     * Clears any session-scoped country state.
     */
    @Synchronized
    fun reset() {
        sessionId = null
        backendCountry = null
        // Collectors see no hint until the next update.
        _detectedCountry.value = null
    }

    /** True for an exact ASCII ISO 3166-1 alpha-2 code ("MX"). */
    private fun String.isAlpha2(): Boolean =
        length == 2 && all { it in 'A'..'Z' }

    /**
     * Device locale region as the uppercase ISO 3166-1 alpha-2 code (e.g. `MX`), or null when
     * the locale has no valid region.
     */
    private fun getDeviceLocaleCountry(): String? =
        Locale.getDefault().country.uppercase(Locale.ROOT).takeIf { it.isAlpha2() }
}
