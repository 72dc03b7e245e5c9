/*
 * Reads this device's identifier from the Context and asks VerificationApi for the session's phone
 * delivery status, returning its Result as is.
 */
package me.didit.sdk.features.phone

import android.content.Context
import kotlin.Result
import me.didit.sdk.core.network.VerificationApi
import me.didit.sdk.core.utils.DeviceIdentifier

internal suspend fun watchDeliveryStatus(
    sessionToken: String,
    context: Context,
): Result<PhoneDeliveryStatus> {
    val deviceId = DeviceIdentifier.getDeviceId(context)
    return VerificationApi.phoneVerifyStatus(sessionToken, deviceId)
}
