/*
 * Selects the ring direction, glyph shape and colour of ResultIcon.
 */
package me.didit.sdk.ui.components

enum class ResultIconVariant {
    SUCCESS,
    REVIEW,
    ERROR,
}
