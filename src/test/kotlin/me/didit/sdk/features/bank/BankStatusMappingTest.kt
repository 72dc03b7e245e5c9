/*
 * Checks how the bank step reads backend answers: BankFailure.from picks a failure from the reason
 * code first and the status second, fromStartError maps start refusals, and BankApi.parseStatus
 * turns status JSON into a BankAnswer. Whether a failure is retryable is tested for the final and
 * outage cases. The status helper casts to BankAnswer.Value, so any other kind of answer fails the
 * test.
 */
package me.didit.sdk.features.bank

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BankStatusMappingTest {
    private fun json(text: String): JsonObject = JsonParser.parseString(text).asJsonObject

    private fun status(text: String): BankStatus =
        (BankApi.parseStatus(json(text)) as BankAnswer.Value).value

    @Test
    fun failureTakesTheReasonBeforeTheStatus() {
        // The reason TIMEOUT matches exactly, so the cancelled status is not used.
        assertEquals(BankFailure.TIMEOUT, BankFailure.from("cancelled", "TIMEOUT"))
        // an unknown or differently cased reason falls back to the status
        assertEquals(BankFailure.CANCELLED, BankFailure.from("cancelled", "timeout"))
        // With no reason, the failed status alone maps to OUTAGE.
        assertEquals(BankFailure.OUTAGE, BankFailure.from("failed", null))
        // a typed account turns "no eligible account" into "unable to verify"
        assertEquals(BankFailure.ACCOUNT_UNUSABLE, BankFailure.from(null, "NO_ELIGIBLE_ACCOUNT"))
        assertEquals(BankFailure.UNABLE_TO_VERIFY, BankFailure.from(null, "NO_ELIGIBLE_ACCOUNT", typedAccount = true))
        // typedAccount changes only the no-eligible-account case; INSTITUTION_DOWN still maps to
        // OUTAGE.
        assertEquals(BankFailure.OUTAGE, BankFailure.from(null, "INSTITUTION_DOWN", typedAccount = true))
        // nothing known is a final failure
        assertEquals(BankFailure.FAILED, BankFailure.from("weird", "WEIRD"))
        assertEquals(BankFailure.FAILED, BankFailure.from(null, null))
        // FAILED is final and cannot be retried, unlike OUTAGE below.
        assertFalse(BankFailure.FAILED.isRetryable)
    }

    @Test
    fun startErrorIsLookedUpAsGivenThenUpperCasedElseOutage() {
        assertEquals(BankFailure.UNSUPPORTED, BankFailure.fromStartError("coverage_gap"))
        assertEquals(BankFailure.UNAVAILABLE, BankFailure.fromStartError("method_not_enabled"))
        // timeout is not a start-refusal code, so it is upper-cased and found as TIMEOUT.
        assertEquals(BankFailure.TIMEOUT, BankFailure.fromStartError("timeout"))
        // start-refusal codes themselves are not case-folded
        assertEquals(BankFailure.OUTAGE, BankFailure.fromStartError("COVERAGE_GAP"))
        // A null code defaults to OUTAGE, which the user may retry.
        assertEquals(BankFailure.OUTAGE, BankFailure.fromStartError(null))
        assertTrue(BankFailure.OUTAGE.isRetryable)
    }

    @Test
    fun envelopeWithoutConnectionIsAStepAdvance() {
        // With no connection object the answer is a step advance that carries the envelope, not a
        // status.
        val answer = BankApi.parseStatus(json("""{"valid":true,"next_step":"face"}"""))
        assertEquals("face", (answer as BankAnswer.StepAdvanced).response.nextStep)
        // with a connection the status is parsed and the envelope kept as its completion
        val withConnection = status("""{"valid":true,"next_step":"face","connection":{"status":"connected"}}""")
        assertEquals("connected", withConnection.connectionStatus)
        assertEquals("face", withConnection.completion?.nextStep)
    }

    @Test
    fun statusDropsRowsWithoutIdAndNormalisesCounters() {
        // The top-level attempts_left of 0 replaces the microdeposits' 2, and rows without an
        // account_id or with an empty one are dropped.
        val parsed = status(
            """{"connection":{},"attempts_left":0,"microdeposits":{"attempts_left":2},
            "accounts_for_selection":[{"account_id":"a1","name":"Main"},{"name":"no id"},{"account_id":""}]}""",
        )
        // The field missing from the row defaults to an empty string.
        assertEquals(listOf(BankAccountOption("a1", "Main", "")), parsed.accounts)
        assertEquals(0, parsed.microdeposits?.attemptsLeft)
        // Absent fields become empty text and zero counts rather than null.
        assertEquals("", parsed.verificationId)
        assertEquals(0, parsed.attemptsUsed)
        assertEquals(0, parsed.maxAttempts)
        // without a top-level count the microdeposits' own count stays
        val own = status("""{"connection":{},"microdeposits":{"attempts_left":2},"max_attempts":3}""")
        assertEquals(2, own.microdeposits?.attemptsLeft)
        assertEquals(3, own.maxAttempts)
    }
}
