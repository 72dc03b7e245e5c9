/*
 * Pairs a character list with its start index, compared by value.
 */
package me.didit.sdk.ui.components

internal data class ThinkingWord(val chars: List<Char>, val startIndex: Int)
