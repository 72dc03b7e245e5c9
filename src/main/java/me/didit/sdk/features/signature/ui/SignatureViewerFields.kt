package me.didit.sdk.features.signature.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import me.didit.sdk.features.signature.SignatureFormField

/**
 * The field to focus in the viewer, whether to show the zoom hint, and an overlay
 * drawn inside the viewer's box.
 */
class SignatureViewerFields(
    val focus: SignatureFormField?,
    val zoomHint: Boolean,
    val overlay: @Composable BoxWithConstraintsScope.(containerWidthPx: Int) -> Unit,
)
