/*
 * Holds optional transaction details for an event, with every field defaulting to null.
 */
package me.didit.sdk.signals

data class DiditEventTransactionContext(
	val amount: String? = null,
	val currency: String? = null,
	val direction: String? = null,
	val paymentReferenceId: String? = null,
)
