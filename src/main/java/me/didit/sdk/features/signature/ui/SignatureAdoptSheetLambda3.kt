/*
 * A function object for the adopt action. It holds the callback, mode, font, both stroke lists and
 * the draft, and on invoke passes them unchanged to adoptSignature, which builds the typed or
 * drawn adoption.
 */
package me.didit.sdk.features.signature.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import me.didit.sdk.features.signature.SignatureAdoptDraft
import me.didit.sdk.features.signature.SignatureFont
import me.didit.sdk.features.signature.SignaturePoint

/** Confirms the adopt sheet with the values captured when the action was created. */
public class SignatureAdoptSheetLambda3(
    val onAdopt: (SignatureAdoptDraft) -> Unit,
    val drawn: Boolean,
    val font: SignatureFont,
    val strokes: SnapshotStateList<List<SignaturePoint>>,
    val initialsStrokes: SnapshotStateList<List<SignaturePoint>>,
    val draft: SignatureAdoptDraft,
) : () -> Unit {
    override fun invoke() {
        adoptSignature(onAdopt, drawn, font, strokes, initialsStrokes, draft)
    }
}
