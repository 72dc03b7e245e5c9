/*
 * Pairs one requirement field name with its list of values.
 */
package me.didit.sdk.features.kyb

internal data class KybRequirementRow(val field: String, val values: List<String>)
