package me.didit.sdk.features.kyb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import me.didit.sdk.features.kyb.components.CompanyFormState
import me.didit.sdk.models.kyb.KybKeyPersonInput

/** Registry key for a company party — (registration number, nationality), trimmed and
 * uppercased; null for anyone else or when either part is blank. */
internal fun companyIdentity(party: KybKeyPersonInput): Pair<String, String>? {
    // Only company parties have a registry identity, so a person party always maps to null.
    if (party.entityType != "company") return null
    // orEmpty turns a missing field into a blank string, which the check below rejects.
    val number = party.registrationNumber?.trim()?.uppercase().orEmpty()
    val nationality = party.nationality?.trim()?.uppercase().orEmpty()
    return if (number.isNotEmpty() && nationality.isNotEmpty()) number to nationality else null
}

/**
 * Per-screen drafts of the KYB flow: each screen owns at most one draft, and leaving the
 * screen clears exactly that draft. Screens without a draft clear nothing.
 */
internal class KybDrafts {
    /**
     * search and keyPeople can only be replaced through leave, while both forms can be set from
     * outside.
     */
    var search by mutableStateOf(KybSearchDraft())
        private set
    var manualForm by mutableStateOf<CompanyFormState?>(null)
    var confirmationForm by mutableStateOf<CompanyFormState?>(null)
    var keyPeople by mutableStateOf(KybKeyPeopleDraft())
        private set

    /**
     * The when has no else branch, so a new KybScreen entry will not compile until its draft
     * handling is decided here.
     */
    fun leave(screen: KybScreen) {
        when (screen) {
            KybScreen.SEARCH -> search = KybSearchDraft()
            KybScreen.MANUAL_ENTRY -> manualForm = null
            KybScreen.CONFIRMATION -> confirmationForm = null
            KybScreen.KEY_PEOPLE_CONFIRMATION -> keyPeople = KybKeyPeopleDraft()
            KybScreen.RESULTS,
            KybScreen.SENDING_LINKS,
            KybScreen.ASSOCIATED_PARTIES,
            KybScreen.PROCESSING,
            KybScreen.DOCUMENTS,
            -> Unit
        }
    }
}
