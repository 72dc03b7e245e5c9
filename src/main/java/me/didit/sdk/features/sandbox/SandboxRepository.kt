package me.didit.sdk.features.sandbox

import android.util.Log
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.VerificationApiService
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.SessionStepData

/**
 * Sandbox scenario arming against the backend.
 */
internal object SandboxRepository {

    /**
     * Arms a sandbox scenario.
     *
     * @param scenario Scenario code.
     */
    suspend fun armScenario(scenario: String): SandboxArmResult {
        // This failure carries no server detail. It is returned when the SDK has no API service or
        // session, or when the request throws.
        val failed = SandboxArmResult.Failed(SandboxArmFailure(false, null))
        val apiService = DiditSdk.apiService ?: return failed
        val sessionId = DiditSdk.getSessionId() ?: return failed

        try {
            val url = ApiConfig.url(ApiConfig.Endpoints.sandboxArm(sessionId))
            val response = apiService.armSandboxScenario(url, SandboxArmPayload(scenario))

            if (!response.isSuccessful) {
                if (SdkLogger.isEnabled) {
                    Log.w("DiditSDK", "[SandboxRepository] Arm failed (${response.code()}) for scenario=$scenario")
                }
                // Reading the error body can throw or be absent. Either case yields null and still
                // gets classified from the status code.
                val body = runCatching { response.errorBody()?.string() }.getOrNull()
                val failure = classifySandboxArmFailure(response.code(), body)
                // The refresh happens before returning Failed, so the cached step reflects the
                // server's already-started state when callers react.
                if (failure.isAlreadyStarted) {
                    // Session already started — refresh cached step state.
                    refreshSessionStep(apiService)
                }
                return SandboxArmResult.Failed(failure)
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[SandboxRepository] Failed to arm scenario '$scenario': ${e.message}")
            }
            return failed
        }

        // Update local cache with new scenario
        DiditSdk.sessionStepData?.let { cachedData ->
            val updated = cachedData.withUpdatedSandboxScenario(scenario)
            // The local cache is updated first so the scenario shows even if the following refresh
            // fails. A successful refresh then replaces it with server data.
            DiditSdk.updateSessionStepData(updated)
        }

        // Refresh the session step data so the UI reflects the new scenario.
        // Best-effort — failure here should not fail the arm.
        refreshSessionStep(apiService)

        return SandboxArmResult.Armed
    }

    /**
     * Refresh [DiditSdk.sessionStepData] from the backend.
     *
     * Used right after arming or after an already-started failure so the UI can react to
     * the latest server state. Errors are only logged.
     */
    private suspend fun refreshSessionStep(apiService: VerificationApiService) {
        try {
            // A non-success response or null body leaves the cached step unchanged, and exceptions
            // are only logged, so callers never see refresh errors.
            val response = apiService.getSessionStep(DiditSdk.languageCode)
            if (response.isSuccessful) {
                response.body()?.let { stepData ->
                    DiditSdk.updateSessionStepData(SessionStepData.from(stepData))
                }
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[SandboxRepository] Session refresh failed: ${e.message}")
            }
        }
    }
}
