package me.didit.sdk.ui.components

/**
 * As a data class, equality compares both chars and startIndex.
 */
private data class ThinkingWord(val chars: List<Char>, val startIndex: Int)
