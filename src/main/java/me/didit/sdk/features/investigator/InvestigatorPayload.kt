/*
 * Sealed, so implementers stay in this package and module; InvestigatorDecision implements it.
 */
package me.didit.sdk.features.investigator

import me.didit.sdk.models.session.WhiteLabelCustomizationRaw

/** Fields shared by investigator payloads. */
sealed interface InvestigatorPayload {
    val language: String
    val organizationName: String
    val customization: WhiteLabelCustomizationRaw?
}
