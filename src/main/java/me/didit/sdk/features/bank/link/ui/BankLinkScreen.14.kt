package me.didit.sdk.features.bank.link.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import me.didit.sdk.features.bank.link.formatBankLinkDate

@Composable
private fun formatDate(date: String): String {
    // Formats with the primary configured locale, so it recomposes when the locale changes.
    val locale = LocalConfiguration.current.locales[0]!!; return formatBankLinkDate(date, locale)
}
