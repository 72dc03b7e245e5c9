/*
 * Draws a trailing clear icon for the email field that empties the email through the coordinator
 * when tapped. The class is itself a composable lambda. Both inputs are State objects read inside
 * invoke, so Compose redraws it when the email text or the pre-filled flag changes.
 */
package me.didit.sdk.features.email.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.features.email.EmailCoordinator
import me.didit.sdk.ui.theme.DiditSizes
import me.didit.sdk.ui.theme.ThemeManager

internal class EmailClearButtonContent(
    private val coordinator: EmailCoordinator,
    private val emailDelegate: State<String>,
    private val isEmailPreFilledDelegate: State<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Shown only when there is text and the email was not pre-filled.
        if (emailDelegate.value.isNotEmpty() && !isEmailPreFilledDelegate.value) {
            // Clearing hands an empty string to coordinator.updateEmail instead of changing state
            // here. Once emailDelegate reads empty, the condition above fails and the button is no
            // longer drawn.
            IconButton(onClick = { coordinator.updateEmail("") }) {
                Icon(
                    painter = painterResource(R.drawable.didit_ic_clear),
                    contentDescription = stringResource(R.string.didit_clear_content_description),
                    tint = ThemeManager.secondaryText,
                    modifier = Modifier.size(DiditSizes.iconSmall)
                )
            }
        }
    }
}
