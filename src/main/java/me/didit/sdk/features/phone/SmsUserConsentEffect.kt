/*
 * Each change of sendAttempt starts an SMS User Consent listen through Play services and registers
 * a receiver for the SMS-retrieved broadcast. When that broadcast carries a success status, its
 * consent intent is launched through an activity-result launcher. If the user approves, the
 * message text goes through extractOtpCode and any code found is passed to onCode. The receiver
 * stays registered until the next send attempt or until the composable leaves composition.
 */
package me.didit.sdk.features.phone

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import me.didit.sdk.ui.components.extractOtpCode

/**
 * SMS User Consent for the code sent by SMS: each new [sendAttempt] listens for the next SMS; once
 * the user lets the app read it, the first [codeSize]-digit run in it goes to [onCode].
 */
@Composable
internal fun SmsUserConsentEffect(sendAttempt: Int, codeSize: Int, onCode: (String) -> Unit) {
    val context = LocalContext.current
    // The launcher callback is registered once, so these updated states let it use the latest
    // onCode and codeSize instead of the ones captured at first composition.
    val currentOnCode by rememberUpdatedState(onCode)
    val currentCodeSize by rememberUpdatedState(codeSize)
    val consentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val message = result.data?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE)
        // A refused consent or a missing message does nothing, and a null result from
        // extractOtpCode is dropped by the safe call.
        if (result.resultCode == Activity.RESULT_OK && message != null) {
            extractOtpCode(message, currentCodeSize)?.let(currentOnCode)
        }
    }
    // Keyed on sendAttempt, so the previous receiver is unregistered before a new listen starts;
    // the null sender argument accepts messages from any sender.
    DisposableEffect(sendAttempt) {
        SmsRetriever.getClient(context).startSmsUserConsent(null)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val status = IntentCompat.getParcelableExtra(intent, SmsRetriever.EXTRA_STATUS, Status::class.java)
                // Any other status, such as a timeout, returns without launching anything.
                if (status?.statusCode != CommonStatusCodes.SUCCESS) return
                // The consent intent shows the SMS and asks the user to share it.
                IntentCompat.getParcelableExtra(intent, SmsRetriever.EXTRA_CONSENT_INTENT, Intent::class.java)
                    ?.let { consentLauncher.launch(it) }
            }
        }
        // SEND_PERMISSION limits the broadcast to senders holding the Play services permission.
        // RECEIVER_EXPORTED is needed because the broadcast comes from another process.
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION), SmsRetriever.SEND_PERMISSION, null,
            ContextCompat.RECEIVER_EXPORTED,
        )
        onDispose { context.unregisterReceiver(receiver) }
    }
}
