/*
 * Submits the key people payload through KybApi.kybSubmitKeyPeople with the coordinator's session
 * token and returns its next-step Result unchanged.
 */
package me.didit.sdk.features.kyb

import me.didit.sdk.core.network.KybApi
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload

internal suspend fun submitKeyPeopleRequest(
    coordinator: KybCoordinator,
    payload: KybKeyPeopleSubmitPayload,
): Result<NextStepResponse> = KybApi.kybSubmitKeyPeople(coordinator.sessionToken, payload)
