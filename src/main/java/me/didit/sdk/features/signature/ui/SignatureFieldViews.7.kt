package me.didit.sdk.features.signature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.features.bank.ui.boardText
import me.didit.sdk.ui.theme.ThemeManager

// Shadowed pill-shaped chip with a zoom icon and label.
@Composable
fun ZoomHint(modifier: Modifier) {
    // Shadow comes before background so both follow CircleShape. Padding comes after background so
    // the fill also covers the 10dp side insets. The 30dp height fixes the pill's size.
    Row(
        modifier
            .height(30.dp)
            .shadow(3.dp, CircleShape, ambientColor = Color.Black.copy(alpha = 0.12f), spotColor = Color.Black.copy(alpha = 0.12f))
            .background(ThemeManager.background, CircleShape)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon and the label share surface1, so the chip reads in one color.
        SignatureIcon(SignatureGlyph.ZOOM, 14.dp, ThemeManager.surface1, 1.9f)
        Text(stringResource(R.string.didit_signature_fields_zoom), color = ThemeManager.surface1, style = boardText(12.75.sp, 17.sp, 0.sp, FontWeight.Medium))
    }
}

@Composable
private fun PanelArrow(glyph: SignatureGlyph, contentDescription: String, onClick: () -> Unit) {
    // The contentDescription gives this icon-only button the text that screen readers announce,
    // since it has no visible label.
    Box(
        Modifier
            .size(32.dp)
            .background(ThemeManager.surface2, CircleShape)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        SignatureIcon(glyph, 16.dp, ThemeManager.primary)
    }
}
