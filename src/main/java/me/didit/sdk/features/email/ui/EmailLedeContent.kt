package me.didit.sdk.features.email.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.features.contact.ContactLede
import me.didit.sdk.ui.theme.ThemeManager

/** Lead-in. Work mode uses the work-email copy, naming the app when one is set;
 * otherwise the copy interpolates the verification code length. */
internal class EmailLedeContent(
    private val workEmailOnly: Boolean,
    private val codeSizeDelegate: State<Int>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A blank app name counts as unset, so the company variant never interpolates empty or
        // whitespace-only text.
        val appName = ThemeManager.appName?.takeIf { it.isNotBlank() }
        val lede = when {
            // This branch must stay before the plain work branch, which would otherwise match
            // first.
            workEmailOnly && appName != null ->
                stringResource(R.string.didit_contact_email_work_lede_company, appName)
            workEmailOnly ->
                stringResource(R.string.didit_contact_email_work_lede)
            else ->
                stringResource(
                    R.string.didit_contact_code_lede,
                    codeSizeDelegate.value
                )
        }
        ContactLede(lede)
    }
}
