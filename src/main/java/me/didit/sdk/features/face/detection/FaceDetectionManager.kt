package me.didit.sdk.features.face.detection

import me.didit.sdk.features.face.FacePassiveEvents

// Upper bound on consecutive detection failures.
internal const val MAX_CONSECUTIVE_DETECT_FAILURES = 10

// Reports a face detector worker service failure as a camera error.
private fun logWorkerServiceError(details: String) {
    // Failures carry the WORKER_SERVICE_ERROR code, so they stay distinct from other camera
    // errors.
    FacePassiveEvents.cameraError("WORKER_SERVICE_ERROR", details)
}
