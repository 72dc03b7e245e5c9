/*
 * Sends the phone verification request through VerificationApi, passing the coordinator's
 * currently selected channel and returning the API's Result as is.
 */
package me.didit.sdk.features.phone

import kotlin.Result
import me.didit.sdk.core.network.PhoneVerifyResponse
import me.didit.sdk.core.network.VerificationApi
import me.didit.sdk.models.session.PhoneChannel

/**
 * Requires _selectedChannel to hold a PhoneChannel when called, because the value is cast before
 * use.
 */
internal suspend fun PhoneCoordinator.sendCodeResult(
    sessionToken: String,
    phoneE164: String,
    locale: String,
    deviceId: String,
    isConfirmed: Boolean,
): Result<PhoneVerifyResponse> = VerificationApi.phoneVerify(
    sessionToken,
    phoneE164,
    locale,
    (_selectedChannel.value as PhoneChannel).value,
    deviceId,
    isConfirmed,
)
