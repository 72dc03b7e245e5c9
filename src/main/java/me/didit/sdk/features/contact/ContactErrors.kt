/*
 * Turns failures from the contact send and code-check calls into ContactFailure values by checking
 * an ApiException's status, error code, message text and JSON body, and gives the screens timing
 * helpers. Send errors go through phoneSend or emailSend, and code entry goes through codeCheck,
 * which may read codeFacts. All three route a 429 through retryAfterSeconds. secondsUntil depends
 * on parseIsoMillis, while countDown and formatWait drive the visible wait. The only shared state
 * is one Gson instance plus constants.
 */
package me.didit.sdk.features.contact

import android.os.SystemClock
import com.google.gson.Gson
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.delay
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Maps contact send and code-check errors to [ContactFailure]s, and holds the wait helpers
 * used by the contact screens.
 */
internal object ContactErrors {

    /**
     * Calls [onTick] with the whole seconds left, about once a second, until it reaches zero.
     */
    suspend fun countDown(seconds: Int, onTick: (Int) -> Unit) {
        // Negative seconds clamp to zero, so the loop ticks 0 once and returns. elapsedRealtime is
        // monotonic, so wall-clock changes do not stretch or cut the wait.
        val deadline = SystemClock.elapsedRealtime() + seconds.coerceAtLeast(0) * 1000L
        while (true) {
            val remaining = (deadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            // This rounds up: 1500 ms left reports 2, so 0 appears only when time is really up.
            onTick(((remaining + 999) / 1000).toInt())
            if (remaining == 0L) return
            // Each pass recomputes from the fixed deadline, so late wakeups do not add up.
            delay(minOf(remaining, 1000L))
        }
    }

    /**
     * Fetches the session's current step and returns it, unless it is one of [remainingOn]
     * or unknown.
     */
    suspend fun nextStepAfterExhaustion(remainingOn: Array<SessionCurrentStep>): SessionCurrentStep? =
        StepRecovery.fetchCurrentStep("contact_codes_exhausted")
            ?.currentStep
            ?.takeIf { it !in remainingOn && it != SessionCurrentStep.UNKNOWN }

    /**
     * Order matters: 429 wins, then the country mismatch, then the explicit error codes, then
     * message text. A 403, or a 400 mentioning contact details, is Other; anything unmatched, such
     * as a 500, is NotSent.
     */
    fun phoneSend(error: Throwable): ContactFailure {
        val api = error as? ApiException ?: return ContactFailure.Other

        // Upper-cased to match the upper-case constants; the mismatch check at 48 lower-cases
        // instead because its constant is lower case.
        val code = api.errorCode?.uppercase()
        val reason = api.message.lowercase()
        return when {
            api.statusCode == 429 -> ContactFailure.TooManyTries(retryAfterSeconds(api))
            api.statusCode == 400 && api.errorCode?.lowercase() == PHONE_COUNTRY_MISMATCH ->
                countryMismatch(api)
            code == VOIP_NUMBER_DETECTED -> ContactFailure.Field(ContactFieldError.PHONE_VOIP)
            code == DISPOSABLE_NUMBER_DETECTED -> ContactFailure.Field(ContactFieldError.PHONE_TEMPORARY)
            api.statusCode == 400 && reason.contains("line type") ->
                ContactFailure.Field(ContactFieldError.PHONE_VOIP)
            api.statusCode == 400 && reason.contains("invalid phone number") ->
                ContactFailure.Field(ContactFieldError.PHONE_INCOMPLETE)
            api.statusCode == 403 || (api.statusCode == 400 && reason.contains("contact details")) ->
                ContactFailure.Other
            else -> ContactFailure.NotSent
        }
    }

    /**
     * Needs both the suggested number and the suggested country; without either it is [ContactFailure.Other].
     */
    private fun countryMismatch(api: ApiException): ContactFailure {
        // Yields null when the key is missing, holds a non-primitive value, or is empty.
        fun text(key: String): String? {
            val value = api.responseBody?.get(key)?.takeIf { it.isJsonPrimitive }?.asString
            return value?.takeIf { it.isNotEmpty() }
        }
        val suggestion = text("suggested_phone_number") ?: return ContactFailure.Other
        val country = text("suggested_country_code") ?: return ContactFailure.Other
        // The country is upper-cased, e.g. "es" becomes "ES".
        return ContactFailure.CountryMismatch(suggestion, country.uppercase())
    }

    /**
     * Unlike phoneSend, any 400 that matches no text falls to Other rather than NotSent.
     */
    fun emailSend(error: Throwable): ContactFailure {
        val api = error as? ApiException ?: return ContactFailure.Other

        val code = api.errorCode?.uppercase()
        val reason = api.message.lowercase()
        return when {
            api.statusCode == 429 -> ContactFailure.TooManyTries(retryAfterSeconds(api))
            code == DISPOSABLE_EMAIL_DETECTED -> ContactFailure.Field(ContactFieldError.EMAIL_TEMPORARY)
            code == BREACHED_EMAIL_DETECTED -> ContactFailure.Field(ContactFieldError.EMAIL_BREACHED)
            api.statusCode == 400 && reason.contains("business email") ->
                ContactFailure.Field(ContactFieldError.EMAIL_WORK_ONLY)
            api.statusCode == 400 && reason.contains("undeliverable") ->
                ContactFailure.Field(ContactFieldError.EMAIL_BOUNCES)
            api.statusCode == 400 && reason.contains("valid email") ->
                ContactFailure.Field(ContactFieldError.EMAIL_INVALID)
            api.statusCode == 403 || api.statusCode == 400 -> ContactFailure.Other
            else -> ContactFailure.NotSent
        }
    }

    /**
     * Expiry is tested before the wrong-code check, and 429 only after both.
     */
    fun codeCheck(error: Throwable): ContactFailure {
        val api = error as? ApiException ?: return ContactFailure.Other

        // An expired code with no sends left means no new code can be requested.
        if (api.errorCode == CODE_EXPIRED ||
            (api.statusCode == 400 && api.message.lowercase().contains("expired"))
        ) {
            val facts = codeFacts(error)
            // Only an explicit sendsRemaining of 0 means exhausted; missing or unreadable facts
            // still give CodeExpired.
            return if (facts?.sendsRemaining == 0)
                ContactFailure.SendsExhausted else ContactFailure.CodeExpired
        }
        if (api.errorCode == CODE_INVALID || api.isIncorrectCode) return ContactFailure.WrongCode
        if (api.statusCode == 429) return ContactFailure.TooManyTries(retryAfterSeconds(api))
        return ContactFailure.Other
    }

    /** Reads [CodeFacts] from the error's response body; `null` when there is none or it cannot be parsed. */
    fun codeFacts(error: Throwable): CodeFacts? {
        val api = error as? ApiException ?: return null
        val body = api.responseBody ?: return null
        // Any parse failure is swallowed and becomes null.
        return runCatching { gson.fromJson(body, CodeFacts::class.java) }.getOrNull()
    }

    /**
     * Whole seconds from [nowMs] until [iso], clamped to 0..[MAX_WAIT_SECONDS];
     * `null` when [iso] is missing or cannot be parsed.
     */
    fun secondsUntil(iso: String?, nowMs: Long = System.currentTimeMillis()): Int? {
        val end = parseIsoMillis(iso ?: return null) ?: return null
        // This rounds up: an end 1500 ms ahead gives 2. A past end goes negative and clamps to 0,
        // and two hours ahead clamps to 3600.
        val seconds = (end - nowMs + 999) / 1000
        return seconds.coerceIn(0, MAX_WAIT_SECONDS.toLong()).toInt()
    }

    /**
     * Parses an ISO-8601 date-time with a `Z` or numeric offset into epoch millis;
     * `null` for any other shape.
     */
    fun parseIsoMillis(iso: String): Long? {
        // Only the whole trimmed string is tried, so trailing text or a missing zone rejects it.
        val match = ISO_DATE_TIME.matchEntire(iso.trim()) ?: return null
        val (year, month, day, hour, minute, second, fraction, zone) = match.destructured

        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(
                year.toInt(), month.toInt() - 1, day.toInt(),
                hour.toInt(), minute.toInt(), second.toInt(),
            )
        }
        // The fraction becomes milliseconds, e.g. ".5" gives 500 and ".123456" is cut to 123.
        val base = utc.timeInMillis + fraction.padEnd(3, '0').take(3).toInt()

        val offsetMinutes = when {
            zone == "Z" -> 0
            else -> {
                val digits = zone.drop(1).replace(":", "")
                // "+0530" and "+05:30" both give 330 minutes.
                val minutes = digits.take(2).toInt() * 60 + digits.drop(2).toInt()
                if (zone[0] == '-') -minutes else minutes
            }
        }
        // The offset is subtracted to reach UTC: 10:00+02:00 becomes 08:00Z.
        return base - offsetMinutes * 60_000L
    }

    private fun retryAfterSeconds(api: ApiException): Int? {
        // Only a positive number is kept; a string, zero or a negative value gives null, so
        // TooManyTries carries no wait.
        val value = api.responseBody?.get("retry_after")
            ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }
            ?.asInt
            ?: return null
        return value.takeIf { it > 0 }
    }

    /**
     * Hours show only from 3600 up: 75 gives "1:15" and 3725 gives "1:02:05".
     */
    fun formatWait(seconds: Int): String {
        val hours = seconds / 3600
        val minutes = seconds % 3600 / 60
        val secs = seconds % 60
        return if (seconds >= 3600) "%d:%02d:%02d".format(hours, minutes, secs)
        else "%d:%02d".format(minutes, secs)
    }

    /**
     * One instance is reused by every codeFacts call.
     */
    private val gson = Gson()

    /**
     * Compared against the lower-cased error code and only when the status is 400.
     */
    const val PHONE_COUNTRY_MISMATCH = "phone_country_mismatch"
    private const val VOIP_NUMBER_DETECTED = "VOIP_NUMBER_DETECTED"
    private const val DISPOSABLE_NUMBER_DETECTED = "DISPOSABLE_NUMBER_DETECTED"
    private const val DISPOSABLE_EMAIL_DETECTED = "DISPOSABLE_EMAIL_DETECTED"
    private const val BREACHED_EMAIL_DETECTED = "BREACHED_EMAIL_DETECTED"

    /** Upper bound for waits returned by [secondsUntil]. */
    private const val MAX_WAIT_SECONDS = 3600

    /**
     * Both codes are compared exactly as written, with no case folding.
     */
    const val CODE_EXPIRED = "verification_code_expired"
    const val CODE_INVALID = "verification_code_invalid"

    /**
     * Accepts 1 to 9 fraction digits and an offset with or without a colon; the seconds field is
     * required.
     */
    private val ISO_DATE_TIME = Regex(
        """(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(?:\.(\d{1,9}))?(Z|[+-]\d{2}:?\d{2})""",
    )
}
