package me.didit.sdk.features.poa.ui

import java.util.Date
import me.didit.sdk.models.Country
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.PoaSubtypeConfig

/**
 * UI state for the proof-of-address screens.
 */
internal data class PoaPage(
    val country: Country?,
    val canChangeCountry: Boolean,
    val types: List<POADocumentType>,
    val cutoff: Date?,
    val languages: List<String>,
    val today: Date = Date(),
    /** The currently selected document type, if any. */
    val selectedType: POADocumentType? = null,
    /** Accepted document age in months, per document type. */
    val ageMonths: Map<POADocumentType, Int?> = emptyMap(),
    /** Per-subtype configuration, keyed by subtype. */
    val subtypesConfig: Map<String, PoaSubtypeConfig> = emptyMap(),
) {
    /**
     * Non-null only when exactly one type is offered; an empty list or several types give null.
     */
    val singleType: POADocumentType? get() = types.singleOrNull()
}
