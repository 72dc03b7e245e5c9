package me.didit.sdk.signals

/**
 * Per-event outcome of submitting an event.
 */
enum class DiditEventOutcome {
	ACCEPTED,
	REPLAYED,
	REJECTED,
}
