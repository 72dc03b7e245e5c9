package me.didit.sdk.features.signature.ui

import androidx.compose.ui.graphics.ImageBitmap
import me.didit.sdk.features.signature.SignatureMark

/**
 * What a signature field shows: a mark with its optional image, the field's own value,
 * a tick, or a label.
 */
sealed interface SignatureFieldShows {
    /**
     * mark is nullable, and image defaults to null when no rendered bitmap is supplied.
     */
    data class Mark(val mark: SignatureMark?, val image: ImageBitmap? = null) : SignatureFieldShows
    data class Value(val text: String) : SignatureFieldShows
    data object Tick : SignatureFieldShows
    /**
     * required travels with the label text rather than being looked up separately.
     */
    data class Label(val text: String, val required: Boolean) : SignatureFieldShows
}
