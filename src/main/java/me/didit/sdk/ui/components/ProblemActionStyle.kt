/*
 * Lists the three visual styles an action can be given.
 */
package me.didit.sdk.ui.components

internal enum class ProblemActionStyle { PRIMARY, SECONDARY, GHOST }
