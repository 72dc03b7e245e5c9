package me.didit.sdk.core.ml

/** No variant of a detector model could be downloaded. */
class ModelUnavailableException(message: String) : Exception(message)
