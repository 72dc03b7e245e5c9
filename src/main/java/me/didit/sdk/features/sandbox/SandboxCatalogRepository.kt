package me.didit.sdk.features.sandbox

import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger

/**
 * Process-wide cache of the backend sandbox scenario catalog.
 */
internal object SandboxCatalogRepository {

    private val _scenarios = MutableStateFlow<List<SandboxScenario>?>(null)

    /**
     * `null` until the first successful fetch; an empty list means the backend
     * reported no scenarios.
     */
    val scenarios: StateFlow<List<SandboxScenario>?> = _scenarios.asStateFlow()

    private var isLoading: Boolean = false

    /**
     * Fetches the catalog on first call and caches it.
     *
     * Returns `true` when the catalog is loaded, was already loaded, or a fetch is
     * already in flight; `false` when the fetch failed. A failed fetch leaves the
     * cache `null` so a later call retries.
     */
    suspend fun ensureLoaded(): Boolean {
        if (_scenarios.value != null) return true
        // A second caller gets true without waiting, so the cache may still be null; it should
        // observe `scenarios`.
        if (isLoading) return true
        isLoading = true
        return try {
            // When `apiService` is null, the response is null and this returns false, logging a
            // null code.
            val response = DiditSdk.apiService?.getSandboxScenarios()
            if (response?.isSuccessful == true) {
                // A missing `scenarios` array becomes an empty list, which counts as loaded and is
                // never refetched.
                _scenarios.value = (response.body()?.scenarios ?: emptyList())
                    .map(SandboxScenario::from)
                true
            } else {
                if (SdkLogger.isEnabled) {
                    Log.w(
                        "DiditSDK",
                        "[SandboxCatalogRepository] Failed to fetch scenarios " +
                            "(${response?.code()})"
                    )
                }
                false
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e(
                    "DiditSDK",
                    "[SandboxCatalogRepository] Failed to fetch scenarios: ${e.message}"
                )
            }
            false
        } finally {
            // Cleared on success, failure or cancellation, so a later call can retry.
            isLoading = false
        }
    }

    /**
     * Clears the cache and any in-flight flag.
     */
    fun reset() {
        // Observers see null again, and the next `ensureLoaded` call refetches.
        _scenarios.value = null
        isLoading = false
    }
}
