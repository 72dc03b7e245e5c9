package me.didit.sdk.ui.components

import androidx.compose.runtime.Composable

/**
 * Row-composing scope for [VfList]. Rows are collected in order.
 */
class VfListScope {
    private val rowList: MutableList<@Composable () -> Unit> = mutableListOf()

    /**
     * Read-only view of the same list, so later rows show up here too.
     */
    internal val rows: List<@Composable () -> Unit> get() = rowList

    /** Adds a single row. */
    fun row(content: @Composable () -> Unit) {
        rowList += content
    }
}
