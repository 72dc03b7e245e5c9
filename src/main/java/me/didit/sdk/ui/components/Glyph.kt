package me.didit.sdk.ui.components

/** Glyphs an icon can paint. */
internal enum class Glyph { CHECK, CROSS, CLOCK, BANG, ASK, PAUSE, LOCK }
