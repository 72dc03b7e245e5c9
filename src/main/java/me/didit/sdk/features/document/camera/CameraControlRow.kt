/*
 * Fixed dp sizes for a camera control row, where each side slot is as wide as the 76 dp shutter.
 */
package me.didit.sdk.features.document.camera

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object CameraControlRow {
    val sideWidth: Dp = 76f.dp
    val sidePadding: Dp = 24.dp
    val shutter: Dp = 76f.dp
    val buttonInset: Dp = 16.dp
    val minHeight: Dp = 96.dp
}
