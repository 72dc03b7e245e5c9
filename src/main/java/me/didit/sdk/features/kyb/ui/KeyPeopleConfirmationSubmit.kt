package me.didit.sdk.features.kyb.ui

import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload

/** Submits the confirmed key people through the coordinator. */
internal suspend fun submitKeyPeopleConfirmation(
    coordinator: KybCoordinator,
    payload: KybKeyPeopleSubmitPayload
) {
    // Suspends until the submit returns. Nothing is caught here, so any exception reaches the
    // caller.
    coordinator.submitKeyPeople(payload)
}
