package me.didit.sdk.core.ml

/**
 * The native detector runtime could not be loaded on this device. Downloading the model again
 * cannot help, so callers fall back to manual capture.
 */
class DetectorRuntimeUnavailableException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
