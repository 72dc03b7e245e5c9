package me.didit.sdk.features.kyb

import me.didit.sdk.models.kyb.KybCompanySearchResult

/**
 * Duplicate-match state of the manual-entry form: the registry candidate currently offered
 * and the candidate id the user declined.
 */
internal class KybManualEntryMatch private constructor(
    /** The matching candidate to display, if any. */
    val candidate: KybCompanySearchResult?,
    /** The candidate id the user declined; re-matching it stays quiet. */
    private val declinedId: String?,
) {
    /**
     * Starts with nothing offered and nothing declined.
     */
    constructor() : this(candidate = null, declinedId = null)

    /**
     * The lookup's result is in hand. A decline only suppresses the same candidate — a match
     * under a different id is offered again.
     */
    fun offer(companyName: String, registrationNumber: String, candidates: List<KybCompanySearchResult>): KybManualEntryMatch {
        // Candidates are compared by id only, and the declined id survives every offer until
        // formChanged clears it.
        val found = KybRegistryCandidateMatch
            .firstMatch(companyName, registrationNumber, candidates.filter { it.kybResponseId != declinedId })
        // Each call returns a new instance, so callers must keep the returned value.
        return KybManualEntryMatch(candidate = found, declinedId = declinedId)
    }

    /** Records the declined candidate id and clears the displayed candidate. */
    fun decline(candidateId: String?): KybManualEntryMatch = KybManualEntryMatch(candidate = null, declinedId = candidateId)

    /** The form changed — clears both the displayed candidate and the declined id. */
    fun formChanged(): KybManualEntryMatch = KybManualEntryMatch(candidate = null, declinedId = null)
}
