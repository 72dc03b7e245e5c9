/*
 * Supplies the fallback NFC step screen that NfcStepRegistry.Render uses when the optional
 * module's renderer cannot be loaded. It lays out a centered column with a title, an explanatory
 * paragraph and, only when a retry callback is given, one button, taking every colour from
 * ThemeManager. The step position and the exit and completion callbacks satisfy NfcStepRenderer
 * but take no part in the output.
 */
package me.didit.sdk.core.nfc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.theme.ThemeManager

/** Renders a disabled state when the NFC module is not present on the classpath. */
internal object CoreOnlyNfcRenderer : NfcStepRenderer {
    @Composable
    override fun Render(
        stepIndex: Int,
        stepCount: Int,
        onRetry: (() -> Unit)?,
        onExit: () -> Unit,
        onComplete: (SessionCurrentStep) -> Unit,
    ) {
        // Centering on both axes inside the padded, full-size column keeps the message in the
        // middle of the screen whatever its length.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ThemeManager.background)
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.didit_nfc_not_supported_title),
                color = ThemeManager.onBackground,
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center,
            )
            // The secondary text uses the onBackground colour at 70 percent alpha so it reads as
            // subordinate to the title.
            Text(
                text = "This SDK build does not include NFC passport reading. Use the full Didit SDK artifact for workflows that require NFC.",
                modifier = Modifier.padding(top = 16.dp),
                color = ThemeManager.onBackground.copy(alpha = 0.7f),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            // With a null onRetry no button is drawn, and the screen has no action of its own.
            if (onRetry != null) {
                Button(
                    onClick = onRetry,
                    modifier = Modifier.padding(top = 24.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ThemeManager.button1,
                        contentColor = ThemeManager.buttonText1,
                    ),
                ) {
                    // The label comes from the platform's android.R.string.ok, so it follows the
                    // device locale.
                    Text(stringResource(android.R.string.ok))
                }
            }
        }
    }
}
