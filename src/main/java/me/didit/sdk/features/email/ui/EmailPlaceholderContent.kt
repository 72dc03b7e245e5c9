/*
 * Draws the email field's placeholder text, turning it the error colour while a field error is
 * present.
 */
package me.didit.sdk.features.email.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.features.contact.ContactFieldError
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

internal class EmailPlaceholderContent(
    private val fieldError: ContactFieldError?
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only whether fieldError is null is checked, not its contents. Because it is a plain
        // constructor value, the colour changes only with a new instance.
        Text(
            text = stringResource(R.string.didit_email_placeholder),
            color = if (fieldError != null) DiditColors.error else ThemeManager.placeholder,
            style = DiditTypography.body
        )
    }
}
