/*
 * Works on per-group document counts. One helper reports which required groups hold at least one
 * document not awaiting retry; the other finds the single group whose total grew between two
 * snapshots.
 */
package me.didit.sdk.features.kyb

import me.didit.sdk.models.kyb.KybDocumentGroupStatus

internal fun Map<String, KybDocumentGroupStatus>?.satisfiedDocumentGroups(
    required: List<String>,
): Set<String> {
    val counts = this
    counts ?: return emptySet()
    val totals = buildMap<String, Int> {
        counts.forEach { (group, status) ->
            val key = group.uppercase()
            val current = getOrPut(key) { 0 }
            put(key, current + (status.total - status.retryRequested).coerceAtLeast(0))
        }
    }
    return required.filterTo(mutableSetOf()) { (totals[it.uppercase()] ?: 0) > 0 }
}

internal fun newlyFiledDocumentGroup(
    previous: Map<String, KybDocumentGroupStatus>?,
    next: Map<String, KybDocumentGroupStatus>?,
): String? {
    if (previous == null || next == null) return null
    // Returns null when no group grew or when several did.
    return next
        .filter { (group, status) -> status.total > (previous[group]?.total ?: 0) }
        .keys
        .singleOrNull()
}
