/*
 * Holds one shared composable lambda that draws a medium file-text tile.
 */
package me.didit.sdk.features.investigator.ui

import androidx.compose.runtime.Composable
import me.didit.sdk.R
import me.didit.sdk.ui.components.VfTile
import me.didit.sdk.ui.components.VfTileSize

/**
 * Because lambda1 is a val in an object, every caller gets the same lambda instance.
 */
internal object ComposableSingletonsInvestigatorComponentsKt {
    /** Medium file-text tile used as icon content. */
    val lambda1: @Composable () -> Unit = {
        VfTile(R.drawable.didit_ic_flow_file_text, VfTileSize.Medium)
    }
}
