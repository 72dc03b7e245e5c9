/*
 * Holds one Compose lambda that draws a close icon at 17 dp, tinted with the theme's surface1
 * colour and described to accessibility services as "Clear".
 */
package me.didit.sdk.features.phone.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The object is initialised once, so every caller reading this field gets the same lambda
 * instance.
 */
internal object ComposableSingletonsPhoneCountryPickerKt {
  // Clear (✕) glyph for the picker's trailing search-clear icon.
  @JvmField
  val lambda1: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Clear",
        modifier = Modifier.size(17.dp),
        tint = ThemeManager.surface1,
    )
  }
}
