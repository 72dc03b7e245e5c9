package me.didit.sdk.features.idmethods.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.features.idmethods.BankIdCz
import me.didit.sdk.ui.theme.ThemeManager

/** Smallest accessible hit target for a Bank iD CZ pill. */
private val BANK_ID_MIN_TOUCH = 48.dp

/** Maps a Bank iD CZ purpose/appearance to its official bundled raster. */
@DrawableRes
private fun artwork(purpose: BankIdCz.Purpose, dark: Boolean): Int =
    when (purpose) {
        BankIdCz.Purpose.LOGO ->
            if (dark) R.drawable.didit_bank_id_logo_on_dark else R.drawable.didit_bank_id_logo_on_light
        BankIdCz.Purpose.VERIFY_CS ->
            if (dark) R.drawable.didit_bank_id_verify_cs_on_dark else R.drawable.didit_bank_id_verify_cs_on_light
    }

/**
 * Renders one Bank iD CZ provider option with official bundled artwork.
 *
 * The artwork is selected by purpose (logo / verify text) and appearance (light / dark).
 * `Modifier.clickable` keeps a 48 dp minimum touch target.
 */
@Composable
fun BankIdCzButton(
    name: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    disabled: Boolean = false,
) {
    // The configured language wins; the device locale is used only when no configuration or no
    // language is set, and it decides which artwork is shown.
    val languageLocale = DiditSdk.configuration?.languageLocale ?: SupportedLanguage.fromDeviceLocale()
    val purpose = BankIdCz.purpose(languageLocale)
    // The 48 dp minimum height keeps the whole pill tappable even when the artwork is shorter.
    val enabledModifier = modifier.fillMaxWidth().heightIn(min = BANK_ID_MIN_TOUCH)
    // Disabled pills keep their size but show at half opacity and ignore taps.
    val interactive = enabledModifier.alpha(if (disabled) 0.5f else 1f)
        .clickable(enabled = !disabled, role = Role.Button, onClick = onClick)

    Box(modifier = interactive, contentAlignment = Alignment.Center) {
        // The logo is sized by a fixed height; the verify-text artwork fills the width up to a cap.
        // Both keep the artwork's own aspect ratio.
        val artworkModifier = when (purpose) {
            // Width follows height: with an aspect ratio of 2, the logo is 112 dp wide.
            BankIdCz.Purpose.LOGO ->
                Modifier.height(56.dp).aspectRatio(purpose.aspectRatio)
            // Height follows width: with an aspect ratio of 4, a 420 dp wide image is 105 dp tall.
            BankIdCz.Purpose.VERIFY_CS ->
                Modifier.widthIn(max = 420.dp).fillMaxWidth().aspectRatio(purpose.aspectRatio)
        }

        Image(
            painter = painterResource(artwork(purpose, ThemeManager.isDark)),
            contentDescription = stringResource(R.string.didit_id_methods_wallet_open, name),
            modifier = artworkModifier,
            contentScale = ContentScale.Fit,
        )
    }
}
