/*
 * Draws one selectable document-type row in Compose. DocumentSelectorCard lays out the type's
 * icon, its localized name and a private RadioIndicator, and hands that indicator only the
 * selected flag. No selection state is held here: the caller passes selected and must change it
 * from onClick for the indicator to update.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Selectable document type row.
 *
 * - Rounded with the theme's button radius on a `surface2` background.
 * - Icon and name are tinted with `pillText`; a radio indicator on the right
 *   shows the selected state.
 * - `subtitle` is accepted but not displayed.
 */
@Composable
fun DocumentSelectorCard(
    documentType: DocumentType,
    selected: Boolean,
    subtitle: String? = null,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(ThemeManager.radiusButton)

    // Modifier order matters: clip comes before clickable so the ripple stays inside the rounded
    // corners, and padding comes after clickable so the padded area is still tappable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(ThemeManager.surface2, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name beside the icon labels the row, so the icon has no content description.
        Icon(
            painter = painterResource(documentType.iconResId),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = ThemeManager.pillText,
        )

        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

        // weight(1f) gives the name all leftover width, which pushes the indicator to the far
        // right and keeps long names from squeezing it.
        Text(
            text = stringResource(documentType.stringResId),
            modifier = Modifier.weight(1f),
            style = DiditTypography.body,
            color = ThemeManager.pillText,
        )

        // The indicator handles no clicks itself, so a tap anywhere on the row reaches onClick.
        RadioIndicator(selected = selected)
    }
}

/**
 * 18 dp ring with a 2 dp border in `panel` (at 0.4 alpha when not selected).
 * When selected, a 10 dp `panel` dot is drawn in the centre.
 */
@Composable
private fun RadioIndicator(
    selected: Boolean,
    modifier: Modifier = Modifier,
) {
    // copy changes only alpha, so the unselected ring keeps the panel hue, just dimmer.
    val ringColor = if (selected) ThemeManager.panel else ThemeManager.panel.copy(alpha = 0.4f)
    // Centring puts the 10 dp dot (18 − 10) / 2 = 4 dp from the edge, leaving a 2 dp gap inside
    // the 2 dp border.
    Box(
        modifier = modifier
            .size(18.dp)
            .border(2.dp, ringColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) {
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(ThemeManager.panel, CircleShape),
            )
        }
    }
}
