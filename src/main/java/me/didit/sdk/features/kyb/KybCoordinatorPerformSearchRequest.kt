/*
 * Sends a KYB search payload to KybApi.kybSearch with the coordinator's session token and returns
 * its Result unchanged.
 */
package me.didit.sdk.features.kyb

import me.didit.sdk.core.network.KybApi
import me.didit.sdk.models.kyb.KybSearchPayload
import me.didit.sdk.models.kyb.KybSearchResponse

internal suspend fun performSearchRequest(
    coordinator: KybCoordinator,
    payload: KybSearchPayload,
): Result<KybSearchResponse> = KybApi.kybSearch(coordinator.sessionToken, payload)
