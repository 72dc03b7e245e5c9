/*
 * Error carrying its failure kind, optional numeric status, affected event IDs and error details.
 */
package me.didit.sdk.signals

class DiditEventException(
  val type: DiditEventErrorType,
  message: String,
  val status: Int? = null,
  val eventIds: List<String> = emptyList(),
  val errors: Map<String, Any?>? = null,
) : Exception(message)
