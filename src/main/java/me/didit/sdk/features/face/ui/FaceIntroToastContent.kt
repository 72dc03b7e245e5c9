/*
 * Draws a red warning toast row inside an animated visibility scope, with a white warning icon
 * beside the current text of a shared string state. Because toastText is read as Compose state,
 * assigning a new value recomposes the row with the new message.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography

private class FaceIntroToastContent(
  private val toastText: MutableState<String>,
) {
  @Composable
  private inline fun AnimatedVisibilityScope.Content() {
    // Modifier order matters here. The first two paddings sit outside the red background, so they
    // inset the toast from the screen edges and top. The last padding spaces the icon and text
    // inside the rounded background.
    Row(    modifier = Modifier.fillMaxWidth().padding(horizontal = DiditDimensions.spacingLG)
          .padding(top = DiditDimensions.spacingSM)
      .background(Color.Red.copy(alpha = 0.9f),
          RoundedCornerShape(DiditDimensions.radiusMedium)).padding(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement =
          Arrangement.spacedBy(DiditDimensions.spacingSM)) {
        // A null contentDescription marks the icon as decorative, so accessibility services
        // announce only the message text.
        Icon(imageVector = Icons.Filled.Warning, contentDescription=null, tint=Color.White, modifier =
              Modifier.size(20.dp),)
        Text(text = toastText.value, color = Color.White, style = DiditTypography.body)
      }
  }
}
