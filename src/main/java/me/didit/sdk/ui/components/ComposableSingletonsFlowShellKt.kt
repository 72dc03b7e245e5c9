/*
 * Holds two no-op lambdas for parameters that require ColumnScope content when nothing should be
 * drawn.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Lambda-1 and lambda-2 (internal): empty column content slots.
 */
@Suppress("FunctionName", "ktlint:standard:backing-property-naming", "unused")
internal object ComposableSingletonsFlowShellKt {
    /**
     * Emits no UI.
     */
    val lambda_1: @Composable ColumnScope.() -> Unit = {
    }
    val lambda_2: @Composable ColumnScope.() -> Unit = {
    }
}
