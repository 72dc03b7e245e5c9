package me.didit.sdk.features.email.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.features.contact.ContactSentToLede

/** Lead-in after a code was sent. For alphanumeric codes the copy interpolates the
 * code length plus the recipient; otherwise only the recipient. */
internal class EmailCodeSentContent(
    private val isAlphanumericCode: Boolean,
    private val toEntry: () -> Unit,
    private val codeSizeDelegate: State<Int>,
    private val emailDelegate: State<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Format arguments are positional: the code length is first and the email second.
        val text = if (isAlphanumericCode) {
            stringResource(
                R.string.didit_contact_code_sent_letters,
                codeSizeDelegate.value,
                emailDelegate.value
            )
        } else {
            stringResource(R.string.didit_contact_code_sent_email, emailDelegate.value)
        }
        // The email goes in twice, inside text and as contact. Asking to change the contact calls
        // toEntry.
        ContactSentToLede(
            sentTo = text,
            destination = emailDelegate.value,
            onChange = toEntry
        )
    }
}
