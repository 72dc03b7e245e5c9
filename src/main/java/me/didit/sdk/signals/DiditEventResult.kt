package me.didit.sdk.signals

// ────────────────────────────────────────────────────────────
//  Result types
// ────────────────────────────────────────────────────────────

data class DiditEventResult(
	/** The client-side `event_id` of the event. */
	val eventId: String,
	val outcome: DiditEventOutcome,
	val eventUuid: String? = null,
	val status: String? = null,
	val score: Double? = null,
	val error: DiditEventException? = null,
)
