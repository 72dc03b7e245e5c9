/*
 * Outcome of a flush: counts per state plus per-event results.
 */
package me.didit.sdk.signals

data class DiditEventFlushResult(
  val acceptedCount: Int,
  val replayedCount: Int,
  val rejectedCount: Int,
  val pendingCount: Int,
  val results: List<DiditEventResult>,
)
