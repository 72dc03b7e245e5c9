package me.didit.sdk.core.appcheck

/** Raised when a Play Integrity task is cancelled. */
internal class TaskCancelledException : Exception("Play Integrity task cancelled")
