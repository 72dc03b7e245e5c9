/*
 * Chooses the post-send lede copy from the delivery channel, then passes it to the shared sent-to
 * lede together with the number and the back-to-entry action.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.features.contact.ContactSentToLede
import me.didit.sdk.features.phone.components.label
import me.didit.sdk.models.session.PhoneChannel

/** Post-send lede naming the channel the code was sent through. */
@Composable
internal fun PhoneVerificationViewSentLede(displayNumber: String, channel: PhoneChannel, codeSize: Int, toEntry: () -> Unit) {
    // Every channel other than SMS and VOICE falls to the app copy, which names the channel
    // through label().
    val text =
        when (channel) {
            PhoneChannel.SMS -> stringResource(R.string.didit_contact_code_sent_sms, displayNumber)
            // Only the voice copy includes codeSize.
            PhoneChannel.VOICE -> stringResource(R.string.didit_contact_code_sent_call, displayNumber, codeSize)
            else -> stringResource(R.string.didit_contact_code_sent_app, channel.label(), displayNumber)
        }
    // displayNumber is passed again on its own, apart from the finished text.
    ContactSentToLede(text, displayNumber, toEntry)
}
