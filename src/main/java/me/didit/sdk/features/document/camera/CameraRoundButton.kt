/*
 * Draws a fixed 44 dp circular tap target with a 40% black fill, centres whatever icon the caller
 * passes as content inside it, and adds an accessibility label only when one is given.
 */
package me.didit.sdk.features.document.camera

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Round, dimmed button drawn over the camera preview, holding one icon.
 */
@Composable
fun CameraRoundButton(
    onClick: () -> Unit,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // The order of the modifiers matters. The clip comes before the background and clickable, so
    // both the fill and the press indication are drawn inside the circle rather than the square
    // bounds.
    Box(
        modifier = modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(Color.Black.copy(alpha = 0.4f))
            .clickable(role = Role.Button, onClick = onClick)
            .then(
                if (contentDescription != null) {
                    // The label is attached only when it is non-null. With null, the chain stays a
                    // plain Modifier and no description is added here.
                    Modifier.semantics { this.contentDescription = contentDescription }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
