package me.didit.sdk.signals

// ────────────────────────────────────────────────────────────
//  Supporting models
// ────────────────────────────────────────────────────────────

data class DiditEventSubject(
	val fullName: String? = null,
	val email: String? = null,
	val phone: String? = null,
	val country: String? = null,
)
