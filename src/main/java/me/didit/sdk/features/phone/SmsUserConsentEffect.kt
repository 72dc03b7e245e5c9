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
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

// Play services' SMS User Consent contract. Its client library is not a dependency of the SDK, so
// the client is looked up at run time; without it (or under Robolectric) nothing is started.
private const val SMS_RETRIEVER = "com.google.android.gms.auth.api.phone.SmsRetriever"
private const val SMS_RETRIEVER_CLIENT = "com.google.android.gms.auth.api.phone.SmsRetrieverClient"
private const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
private const val SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND"
private const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"
private const val EXTRA_CONSENT_INTENT = "com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT"
private const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"

/** The first run of exactly [codeSize] digits in an SMS [message], or null. */
private fun smsCodeCandidate(message: String, codeSize: Int): String? =
    Regex("(?<!\\d)\\d{$codeSize}(?!\\d)").find(message)?.value

/** Asks Play services to listen for the next SMS; false when its client library is absent. */
private fun startSmsUserConsent(context: Context): Boolean = try {
    val client = Class.forName(SMS_RETRIEVER).getMethod("getClient", Context::class.java).invoke(null, context)
    Class.forName(SMS_RETRIEVER_CLIENT).getMethod("startSmsUserConsent", String::class.java).invoke(client, null)
    true
} catch (_: ReflectiveOperationException) {
    false
}

/**
 * SMS User Consent for the code sent by SMS: each new [sendAttempt] listens for the next SMS; once
 * the user lets the app read it, the first [codeSize]-digit run in it goes to [onCode].
 */
@Composable
internal fun SmsUserConsentEffect(sendAttempt: Int, codeSize: Int, onCode: (String) -> Unit) {
    val context = LocalContext.current
    val currentOnCode by rememberUpdatedState(onCode)
    val currentCodeSize by rememberUpdatedState(codeSize)
    val consentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val message = result.data?.getStringExtra(EXTRA_SMS_MESSAGE)
        if (result.resultCode == Activity.RESULT_OK && message != null) {
            smsCodeCandidate(message, currentCodeSize)?.let(currentOnCode)
        }
    }
    DisposableEffect(sendAttempt) {
        if (!startSmsUserConsent(context)) return@DisposableEffect onDispose {}
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val status = IntentCompat.getParcelableExtra(intent, EXTRA_STATUS, Status::class.java)
                if (status?.statusCode != CommonStatusCodes.SUCCESS) return
                // The consent intent shows the SMS and asks the user to share it.
                IntentCompat.getParcelableExtra(intent, EXTRA_CONSENT_INTENT, Intent::class.java)
                    ?.let { consentLauncher.launch(it) }
            }
        }
        ContextCompat.registerReceiver(
            context, receiver, IntentFilter(SMS_RETRIEVED_ACTION), SEND_PERMISSION, null,
            ContextCompat.RECEIVER_EXPORTED,
        )
        onDispose { context.unregisterReceiver(receiver) }
    }
}
