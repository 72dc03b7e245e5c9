/*
 * Tracks one submission by its key, which defaults to a fresh random UUID, and counts a polled
 * receipt only when the receipt's id equals that key.
 */
package me.didit.sdk.models.session

import com.google.gson.JsonElement
import java.util.UUID

/**
 * Tracks one outstanding submission for a [step] under a fixed [key], and reads the polled
 * [LastSubmission] receipt against that key.
 *
 * [blocksRetry] is true when the verdict for [key] is PROCESSING, or UNKNOWN once any receipt
 * has been seen.
 */
class PendingSubmission(
    val step: SessionCurrentStep,
    val key: String = UUID.randomUUID().toString(),
) {

    // Set once any non-null receipt has been polled.
    private var receiptObserved = false

    fun blocksRetry(receipt: LastSubmission?): Boolean {
        val verdict = receipt.verdictFor(key)
        // The flag is set before the return test, so the first non-null receipt with an UNKNOWN
        // verdict already blocks, while UNKNOWN with only null receipts so far does not.
        if (receipt != null) receiptObserved = true
        return verdict == SubmissionVerdict.PROCESSING ||
            (verdict == SubmissionVerdict.UNKNOWN && receiptObserved)
    }

    /**
     * A null receipt gives false, since its id reads as null and key is never null.
     */
    fun wasAccepted(receipt: LastSubmission?): Boolean =
        receipt?.id == key && receipt?.outcome == "accepted"

    // Returns the rejection response for this submission only when its receipt settled rejected
    // and the response is a JSON object; otherwise null.
    fun rejection(receipt: LastSubmission?): String? =
        receipt?.takeIf { it.id == key && it.outcome == "rejected" }
            ?.response?.takeIf { it.isJsonObject }?.toString()
}
