/*
 * Defines the caller-facing event model and turns it into the backend's JSON object. toWireJson
 * builds a map with snake_case keys. compact prunes null entries at each level it wraps, iso8601
 * formats the timestamp, and a shared Gson instance writes the result.
 */
package me.didit.sdk.signals

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Only category and actionType are required; a missing occurredAt or timeZone is filled in when
 * the event is serialized.
 */
data class DiditEvent(
  val category: DiditEventCategory,
  val actionType: String,
  val eventId: String? = null,
  val occurredAt: Date? = null,
  val timeZone: String? = null,
  val payload: Map<String, Any?>? = null,
  val customValues: Map<String, Any?>? = null,
  val session: DiditEventSession? = null,
  val transactionContext: DiditEventTransactionContext? = null,
  val subject: DiditEventSubject? = null,
  val business: Map<String, Any?>? = null,
)

// ────────────────────────────────────────────────────────────
//  Wire-format serialization.
//
//  Backend keys are snake_case; we serialize event fields through this
//  helper so the caller-facing [DiditEvent] data-class can keep idiomatic
//  camelCase Kotlin names while the wire stays snake_case.
//
//  Null values are dropped by [compact] before serialization, so absent
//  fields are omitted from the JSON object.
// ────────────────────────────────────────────────────────────

private val wireGson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

/**
 * Example: compact("a" to 1, "b" to null) gives {a=1}. If every value is null the result is an
 * empty map, not null, so a subject with all-null fields is still written as {}.
 */
private fun compact(vararg entries: Pair<String, Any?>): Map<String, Any> = entries
	.mapNotNull { (k, v) -> if (v != null) k to v else null }
	.toMap()

/**
 * A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe. Forcing
 * UTC keeps the literal 'Z' accurate, so Date(0) becomes 1970-01-01T00:00:00.000Z.
 */
private fun iso8601(date: Date): String {
	val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
	fmt.timeZone = TimeZone.getTimeZone("UTC")
	return fmt.format(date)
}

/**
 * Without occurredAt, occurred_at is the time of this call, so serializing the same event twice
 * can give two different timestamps.
 */
fun DiditEvent.toWireJson(eventId: String): String {
	val wire: Map<String, Any?> = compact(
		"event_id" to eventId,
		"event_category" to category.wireValue,
		"action_type" to actionType,
		"occurred_at" to iso8601(occurredAt ?: Date()),
		"time_zone" to (timeZone ?: TimeZone.getDefault().id),
		"subject" to subject?.let { s ->
			compact(
				"full_name" to s.fullName,
				"email" to s.email,
				"phone" to s.phone,
				"country" to s.country,
			)
		},
		"business" to business,
		"session" to session?.let { s ->
			compact(
				"session_id" to s.sessionId,
				"sequence" to s.sequence,
				"page_url" to s.pageUrl,
				"referrer" to s.referrer,
			)
		},
		"transaction_context" to transactionContext?.let { t ->
			compact(
				"amount" to t.amount,
				"currency" to t.currency,
				"direction" to t.direction,
				"payment_reference_id" to t.paymentReferenceId,
			)
		},
		"payload" to payload,
		"custom_values" to customValues,
	)
	// serializeNulls only affects nested caller maps such as payload, custom_values and business,
	// whose null values are written as JSON null because compact does not reach inside them.
	return wireGson.toJson(wire)
}
