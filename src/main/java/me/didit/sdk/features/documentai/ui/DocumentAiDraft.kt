/*
 * Holds draft state: a plain, non-observable set of seen keys, plus Compose state for the open
 * flag and chosen file.
 */
package me.didit.sdk.features.documentai.ui

import androidx.compose.runtime.mutableStateOf
import me.didit.sdk.ui.components.VfFile

internal class DocumentAiDraft(
    keysSeen: Set<String>,
) {
    var keysSeen: Set<String> = keysSeen

    val open = mutableStateOf(false)

    val chosenFile = mutableStateOf<VfFile?>(null)
}
