package me.didit.sdk.signals

/**
 * All fields are optional, and null ones are left out of the wire object.
 */
data class DiditEventSession(
	val sessionId: String? = null,
	/** Sequence number of the event within the session. */
	val sequence: Int? = null,
	/** Page URL at time of the event. */
	val pageUrl: String? = null,
	/** Referrer URL. */
	val referrer: String? = null,
)
