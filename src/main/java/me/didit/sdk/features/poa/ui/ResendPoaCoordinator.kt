package me.didit.sdk.features.poa.ui

import me.didit.sdk.features.poa.PoaCoordinator

/** Asks the coordinator to send the document again. */
internal suspend fun resendPoaCoordinator(coordinator: PoaCoordinator) {
    // Suspends until resend returns, and any exception it throws reaches the caller.
    coordinator.resend()
}
