package me.didit.sdk.features.kyb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybKeyPersonInput

/**
 * Draft state of the key-people confirmation screen, held by [KybDrafts] and reset by
 * [KybDrafts.leave].
 */
internal class KybKeyPeopleDraft {
    /**
     * A Compose snapshot list, so adding or removing parties recomposes its readers.
     */
    val parties = mutableStateListOf<KybKeyPersonInput>()
    var isEditorOpen by mutableStateOf(false)
    var editingPartyId by mutableStateOf<String?>(null)
    var editorSection by mutableStateOf(PartySection.REPRESENTATIVE)
    var editor by mutableStateOf<KeyPersonEditorDraft?>(null)
    var listedDeclared by mutableStateOf(false)
    var listedType by mutableStateOf<String?>(null)
    var listedExchange by mutableStateOf("")
    var listedIsin by mutableStateOf("")
    var listedParent by mutableStateOf("")
    var isinTouched by mutableStateOf(false)
    /**
     * hasPrefilled, partiesEdited and declarationRestored are plain fields, not state, so changing
     * them triggers no recomposition.
     */
    var hasPrefilled = false
    var partiesEdited = false
    /** Whether the declaration has already been restored. */
    var declarationRestored = false
    /** Companies the user removed, keyed by [companyIdentity] — (registration number, nationality). */
    val removedCompanies = mutableSetOf<Pair<String, String>>()
}
