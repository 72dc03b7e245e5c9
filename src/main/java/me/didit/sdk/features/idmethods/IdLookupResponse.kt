/*
 * Result of an ID lookup: an attempt result, an advanced verification step, or a pending
 * verification id.
 */
package me.didit.sdk.features.idmethods

import me.didit.sdk.models.NextStepResponse

sealed class IdLookupResponse {
    data class Attempt(val result: IdLookupResult) : IdLookupResponse()

    data class StepAdvanced(val response: NextStepResponse) : IdLookupResponse()

    data class Pending(val verificationId: String) : IdLookupResponse()
}
