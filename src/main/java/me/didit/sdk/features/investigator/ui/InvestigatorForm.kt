/*
 * Immutable state of the investigator form; the defaults describe an empty form with no photos, no
 * errors and no send in progress.
 */
package me.didit.sdk.features.investigator.ui

import me.didit.sdk.features.investigator.FormError
import me.didit.sdk.features.investigator.InvestigatorPhoto
import me.didit.sdk.features.investigator.PhotoError

data class InvestigatorForm(
    val text: String = "",
    val photos: List<InvestigatorPhoto> = emptyList(),
    val photoError: PhotoError? = null,
    val error: FormError? = null,
    val isSending: Boolean = false,
)
