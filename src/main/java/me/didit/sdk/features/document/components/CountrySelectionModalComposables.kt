/*
 * Supplies three constant composable pieces for the country selection modal: a 17 dp close icon
 * labelled with the localized cancel text, a divider, and an uppercase all-countries header. The
 * divider and header take a LazyItemScope receiver, so they can only run as items of a lazy list.
 * Their colors come from ThemeManager.surface1 and FlowColors.current and are read each time a
 * lambda composes, so they follow the theme active at that moment.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import me.didit.sdk.R
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The divider measures 4 dp + 1.5 dp + 4 dp, which is 9.5 dp tall. Padding comes before height, so
 * the 20% alpha background covers only the 1.5 dp line. The header's uppercase() follows Kotlin's
 * locale-invariant rules, not the device locale.
 */
object `ComposableSingletons$CountrySelectionModalKt` {

    // ── Close / cancel icon ─────────────────────────────────────────────────────

    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = stringResource(R.string.didit_common_cancel),
            modifier = Modifier.size(17.dp),
            tint = ThemeManager.surface1,
        )
    }

    // ── Divider line ────────────────────────────────────────────────────────────

    internal val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
        Spacer(
            Modifier.fillMaxWidth()
                .padding(vertical = 4.dp)
                .height(1.5.dp)
                .background(
                    ThemeManager.surface1.copy(alpha = 0.20f),
                ),
        )
    }

    // ── "All countries" section header ──────────────────────────────────────────

    internal val `lambda-3`: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.didit_doc_country_all).uppercase(),
            modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
            color = FlowColors.current.textSubtle,
            style = FlowType.label,
        )
    }
}
