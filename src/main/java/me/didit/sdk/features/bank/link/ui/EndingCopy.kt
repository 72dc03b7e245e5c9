/*
 * Pairs the title and description string resource ids with their format arguments, which default
 * to empty lists.
 */
package me.didit.sdk.features.bank.link.ui

import androidx.annotation.StringRes

internal class EndingCopy(
    @StringRes val title: Int,
    @StringRes val description: Int,
    val args: List<Any> = emptyList(),
    val titleArgs: List<Any> = emptyList(),
)
