package me.didit.sdk.signals

// ────────────────────────────────────────────────────────────
//  Configuration
// ────────────────────────────────────────────────────────────

class DiditEventsConfiguration(
	val baseUrl: String? = null,
	val batchSize: Int? = null,
	val flushIntervalMs: Long? = null,
	val maxQueueSize: Int? = null,
	/** Optional error callback. */
	val onError: ((DiditEventException) -> Unit)? = null,
)
