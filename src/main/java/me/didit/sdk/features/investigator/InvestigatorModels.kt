package me.didit.sdk.features.investigator

/** Fill `{group}`-style placeholders; unknown placeholders are kept. */
fun fillCopy(text: String?, values: Map<String, String>): String =
    Regex("""\{(\w+)\}""").replace(text.orEmpty()) { values[it.groupValues[1]] ?: it.value }
