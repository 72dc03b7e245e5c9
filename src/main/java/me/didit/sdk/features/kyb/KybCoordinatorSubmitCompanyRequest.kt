/*
 * Submits the company payload through KybApi.kybSubmit with the coordinator's session token and
 * returns the next-step Result as is.
 */
package me.didit.sdk.features.kyb

import me.didit.sdk.core.network.KybApi
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.kyb.KybSubmitPayload

internal suspend fun submitCompanyRequest(
    coordinator: KybCoordinator,
    payload: KybSubmitPayload,
): Result<NextStepResponse> = KybApi.kybSubmit(coordinator.sessionToken, payload)
