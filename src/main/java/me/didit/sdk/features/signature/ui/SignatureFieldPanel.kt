package me.didit.sdk.features.signature.ui

import androidx.compose.ui.graphics.ImageBitmap
import me.didit.sdk.features.signature.SignatureFieldProblem
import me.didit.sdk.features.signature.SignatureFormField
import me.didit.sdk.features.signature.SignatureMark

/**
 * One field cell on screen, already resolved for display.
 */
class SignatureFieldPanel(
    val field: SignatureFormField,
    /** Position of the field, or null when there is none. */
    val position: Pair<Int, Int>?,
    val title: String,
    val text: String,
    val mark: SignatureMark?,
    val image: ImageBitmap?,
    val adopted: Boolean,
    val locked: String?,
    val error: SignatureFieldProblem?,
    val missing: Int,
    val ready: Boolean,
    val busy: Boolean,
    val keyboard: Boolean = false,
    val needsSignature: Boolean = true,
    val needsInitials: Boolean = true,
)
