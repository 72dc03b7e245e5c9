/*
 * Supplies the fixed text slots of an exit-confirmation dialog as stored composable lambdas: a
 * button label plus centered title and description texts. Title and description read their colors
 * from ThemeManager, and every string is resolved from resources, each time a lambda runs in
 * composition.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.fillMaxWidth
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Three lambdas: 1 = exit button label, 2 = title text, 3 = description text.
 */
@Suppress("FunctionName", "ktlint:standard:backing-property-naming")
internal object ComposableSingletonsExitConfirmationDialogKt {
    /**
     * The RowScope receiver matches a button's content parameter; no color is set, so the label
     * keeps the color its enclosing button provides.
     */
    val lambda_1: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.didit_exit_confirmation_exit), style = DiditTypography.button)
    }
    /**
     * fillMaxWidth stretches the text box across the available width, so TextAlign.Center centers
     * each line across the dialog rather than inside a box sized to the text.
     */
    val lambda_2: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.didit_exit_confirmation_title),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            color = ThemeManager.primary,
            style = DiditTypography.title,
        )
    }
    /**
     * Same width and alignment as the title, but with the secondary color and body style.
     */
    val lambda_3: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.didit_exit_confirmation_description),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            color = ThemeManager.secondary,
            style = DiditTypography.body,
        )
    }
}
