package me.didit.sdk.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Sizes of a [VfTile]: the tile's side, its corner radius and the icon inside. */
enum class VfTileSize(val size: Dp, val radius: Dp, val icon: Dp) {
    Small(40.dp, 10.dp, 20.dp),
    Medium(48.dp, 12.dp, 24.dp),
}
