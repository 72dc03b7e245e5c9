package me.didit.sdk.ui.components

import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/**
 * Lambda-1 (internal): empty loading slot of the async logo image.
 */
@Suppress("FunctionName", "ktlint:standard:backing-property-naming", "unused")
internal object ComposableSingletonsAppLogoKt {
    /**
     * Nothing is drawn while the logo loads, so the slot stays blank instead of showing a
     * placeholder.
     */
    val lambda_1: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit = {
    }
}
