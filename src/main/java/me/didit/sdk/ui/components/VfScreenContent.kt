package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// ── Layout ─────────────────────────────────────────────────────────────────────

/** Screen content: runs [body] in the scaffold's column [scope]. */
internal fun vfScreenContent(
    scope: ColumnScope,
    body: @Composable ColumnScope.() -> Unit,
): @Composable () -> Unit = {
    scope.body()
}
