/*
 * Groups requirement rows into two separate lists, mustShow and shouldMatch.
 */
package me.didit.sdk.features.kyb

internal data class KybRequirementRows(
    val mustShow: List<KybRequirementRow>,
    val shouldMatch: List<KybRequirementRow>,
)
