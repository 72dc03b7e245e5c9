/*
 * Hands the column content straight to the shared ScreenContainer, so bank screens get the common
 * screen layout.
 */
package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import me.didit.sdk.ui.components.ScreenContainer

@Composable
internal fun BankScreenContainerContent(
    content: @Composable ColumnScope.() -> Unit
) {
    ScreenContainer(content = content)
}
