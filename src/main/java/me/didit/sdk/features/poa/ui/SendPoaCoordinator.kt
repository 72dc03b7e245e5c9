package me.didit.sdk.features.poa.ui

import me.didit.sdk.features.poa.PoaCoordinator

/** Asks the coordinator to send the document. */
internal suspend fun sendPoaCoordinator(coordinator: PoaCoordinator) {
    // Nothing is caught here, so any exception from send reaches the caller.
    coordinator.send()
}
