/*
 * Submits the entered code for the phone number to VerificationApi's check call and returns its
 * Result, which carries the next step on success.
 */
package me.didit.sdk.features.phone

import kotlin.Result
import me.didit.sdk.core.network.VerificationApi
import me.didit.sdk.models.NextStepResponse

internal suspend fun verifyCodeResult(
    sessionToken: String,
    phoneE164: String,
    code: String,
    locale: String,
    deviceId: String,
): Result<NextStepResponse> = VerificationApi.phoneVerifyCheck(
    sessionToken,
    phoneE164,
    code,
    locale,
    deviceId,
)
