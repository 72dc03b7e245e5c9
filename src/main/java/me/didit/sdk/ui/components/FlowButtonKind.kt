/*
 * Names four button variants for flows: primary, secondary, quiet and link.
 */
package me.didit.sdk.ui.components

enum class FlowButtonKind {
    PRIMARY,
    SECONDARY,
    QUIET,
    LINK
}
