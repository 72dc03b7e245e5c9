/*
 * Declares the Verification API calls for Retrofit; each suspend call returns a Response wrapper,
 * so a non-2xx answer is not thrown, and callers must check the status and body themselves.
 */
package me.didit.sdk.core.network

import me.didit.sdk.features.sandbox.SandboxArmPayload
import me.didit.sdk.features.sandbox.SandboxArmResponseRaw
import me.didit.sdk.features.sandbox.SandboxCatalogRaw
import me.didit.sdk.models.SessionCreationPayload
import me.didit.sdk.models.SessionCreationResponse
import me.didit.sdk.models.session.SessionStepRaw
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit interface for the Verification API.
 */
interface VerificationApiService {
    @POST
    suspend fun createSession(
        @Url url: String,
        @Query("device_id") deviceId: String,
        @Body payload: SessionCreationPayload,
    ): Response<SessionCreationResponse>

    /**
     * lang defaults to null, and Retrofit leaves out a null query value, so the request then
     * carries no lang parameter.
     */
    @GET("/v1/session/current-step/")
    suspend fun getSessionStep(
        @Query("lang") lang: String? = null,
    ): Response<SessionStepRaw>

    @GET("/v1/sandbox/scenarios/")
    suspend fun getSandboxScenarios(): Response<SandboxCatalogRaw>

    /**
     * As with createSession, the caller passes the target address in url.
     */
    @POST
    suspend fun armSandboxScenario(
        @Url url: String,
        @Body payload: SandboxArmPayload,
    ): Response<SandboxArmResponseRaw>
}
