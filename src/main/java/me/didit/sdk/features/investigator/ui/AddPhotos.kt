/*
 * Calls the supplied suspending reader once and returns its photo list unchanged.
 */
package me.didit.sdk.features.investigator.ui

import me.didit.sdk.features.investigator.InvestigatorPhoto

internal suspend fun addPhotos(read: suspend () -> List<InvestigatorPhoto>): List<InvestigatorPhoto> =
    read()
