package me.didit.sdk.ui.icons

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.ui.graphics.vector.ImageVector

/** The SDK's vector icons, drawn from the Material set. */
object DiditIcons {
    val CheckmarkCircleFill: ImageVector get() = Icons.Filled.CheckCircle
    /** A right chevron that mirrors in right-to-left layouts. */
    val ChevronRight: ImageVector get() = Icons.AutoMirrored.Filled.KeyboardArrowRight
}
