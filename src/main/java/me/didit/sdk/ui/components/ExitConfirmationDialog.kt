/*
 * Shows a confirmation dialog that asks the user whether to leave, with text from string resources
 * and colors from ThemeManager and DiditColors. The caller passes two callbacks: the red exit
 * button calls onExit, and the stay button and any dismiss request both call onStay. The function
 * keeps no state of its own, so the caller decides when the dialog is shown and what each choice
 * does.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun ExitConfirmationDialog(
    onExit: () -> Unit,
    onStay: () -> Unit
) {
    val radiusPanel = DiditDimensions.radiusPanel
    // This shape is used for the dialog container at the end of the call, not for the buttons,
    // which use ThemeManager.radiusButton.
    val pill = RoundedCornerShape(radiusPanel)
    // Dismissing the dialog is routed to onStay, so only an explicit tap on the exit button
    // reaches onExit.
    SdkAlertDialog(
        onDismissRequest = onStay,
        icon = null,
        title = {
            Text(
                text = stringResource(R.string.didit_exit_confirmation_title),
                color = ThemeManager.textPrimary,
                style = MaterialTheme.typography.titleLarge,
                textAlign = TextAlign.Center
            )
        },
        text = {
            Text(
                text = stringResource(R.string.didit_exit_confirmation_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = ThemeManager.textSecondary,
                textAlign = TextAlign.Center
            )
        },
        confirmButton = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(bottom = DiditDimensions.spacingSM),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                horizontalAlignment = Alignment.Start
            ) {
                // The exit action uses DiditColors.error as its container color to mark it as
                // destructive, unlike the themed stay button below.
                Button(
                    onClick = onExit,
                    modifier = Modifier.fillMaxWidth().heightIn(min = DiditDimensions.buttonHeight),
                    shape = RoundedCornerShape(ThemeManager.radiusButton),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DiditColors.error,
                        contentColor = ThemeManager.buttonText1
                    )
                ) {
                    // The tint is the default contentColor of a buttonColors built with only
                    // container colors, so it comes from MaterialTheme rather than from
                    // ThemeManager.buttonText1, which colors the label.
                    Icon(
                        painter = painterResource(id = R.drawable.didit_ic_exit),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = ButtonDefaults.buttonColors(
                            containerColor = DiditColors.error,
                            disabledContainerColor = DiditColors.error
                        ).contentColor
                    )
                    // This 8.dp gap separates the 20.dp icon from the label inside the button row.
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        stringResource(R.string.didit_exit_confirmation_exit),
                        fontWeight = FontWeight.SemiBold,
                        color = ThemeManager.buttonText1
                    )
                }
                // The stay button is placed second, below the exit button, and sits in the same
                // Column with spacingSM between them.
                PrimaryButton(
                    text = stringResource(R.string.didit_exit_confirmation_stay),
                    onClick = onStay
                )
            }
        },
        containerColor = ThemeManager.background,
        shape = pill
    )
}
