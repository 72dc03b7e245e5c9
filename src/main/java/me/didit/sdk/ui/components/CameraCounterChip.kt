package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.FlowType

/** The repeat-counter pill ("2 of 3") drawn over the camera preview: white text on a dark glass. */
@Composable
fun CameraCounterChip(text: String) {
    Text(
        text = text,
        color = Color.White,
        style = FlowType.cameraChip,
        modifier = Modifier
            .background(Color.Black.copy(alpha = 0.45f), CircleShape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}
