/*
 * Draws one action for a side slot of the camera control row: a 48 dp dimmed circle holding a
 * white icon, with an optional white label below. Its width comes from CameraControlRow.sideWidth,
 * so both side slots line up with the row. The icon, the label and the tap handling sit on one
 * Column, so the whole stack is a single button. Its spoken text comes either from the visible
 * label or, when there is no label, from contentDescription.
 */
package me.didit.sdk.features.document.camera

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.FlowType

/**
 * Round icon for the side slots of the camera control row, with its [label] below when given;
 * without one, [contentDescription] names the action for screen readers. While [loading] a
 * spinner replaces the icon and taps are ignored. [isLoading] is [loading] under the name some
 * callers use.
 */
@Composable
fun CameraSideAction(
    @DrawableRes iconRes: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    loading: Boolean = false,
    contentDescription: String? = label,
    isLoading: Boolean = loading,
) {
    // Turning clickable off while isLoading is what drops taps during loading. The button keeps
    // its size and position.
    Column(
        modifier = modifier
            .width(CameraControlRow.sideWidth)
            .clickable(enabled = !isLoading, role = Role.Button, onClick = onClick)
            .then(
                if (label == null && contentDescription != null) {
                    // The description is set only when there is no label. contentDescription
                    // defaults to the label, so setting both would announce the same words twice.
                    // A contentDescription passed alongside a label is therefore ignored.
                    Modifier.semantics { this.contentDescription = contentDescription }
                } else {
                    Modifier
                },
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.4f)),
            contentAlignment = Alignment.Center,
        ) {
            // Only isLoading is read here. loading matters only as the default of isLoading, so an
            // explicit isLoading overrides loading.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
            } else {
                // The icon has a null description because it is decorative. The column carries the
                // spoken text.
                Icon(
                    painter = painterResource(iconRes),
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(24.dp),
                )
            }
        }
        if (label != null) {
            Text(text = label, color = Color.White, style = FlowType.small, textAlign = TextAlign.Center)
        }
    }
}
