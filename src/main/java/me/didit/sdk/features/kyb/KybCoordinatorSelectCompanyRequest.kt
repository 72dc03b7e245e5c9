/*
 * Sends the select payload to KybApi.kybSelect using the coordinator's session token and returns
 * the check Result unchanged.
 */
package me.didit.sdk.features.kyb

import me.didit.sdk.core.network.KybApi
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybSelectPayload

internal suspend fun selectCompanyRequest(
    coordinator: KybCoordinator,
    payload: KybSelectPayload,
): Result<KybCheckResponse> = KybApi.kybSelect(coordinator.sessionToken, payload)
