/*
 * Renders one upload slot for a document file as one of three cards, with a centered allowed-types
 * caption underneath. DocumentUploadCard picks the card from the bitmap and category it is given.
 * With nothing selected, it shows a tappable input card that reports taps through onTap. Once a
 * file is present, it shows a preview with either a file-type icon or an image thumbnail, and a
 * trash button that calls onRemove. No state is kept here: the caller owns the selection and must
 * pass new values for the card to switch. isDimmed fades the preview text and hides its remove
 * button.
 */
package me.didit.sdk.features.document.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.dashedBorder
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Card for uploading a document file.
 * Shows input card if no file selected, preview card if file selected.
 * Shows allowed file types below the card.
 *
 * When the category indicates a file type icon should be shown, the icon
 * preview is used instead of the bitmap thumbnail.
 */
@Composable
fun DocumentUploadCard(
    titleText: String,
    subtitleText: String,
    allowedTypesText: String,
    bitmap: Bitmap?,
    category: FileTypeCategory?,
    isDimmed: Boolean,
    onTap: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The branches below cover every input, so exactly one card is always drawn above the caption.
    // If the first test fails, then either category shows an icon (second branch) or bitmap is
    // non-null (third branch).
    Column(modifier = modifier) {
        // A category whose shouldShowIcon is false is treated as no category. For example, bitmap
        // = null with such a category still gives the input card. The icon branch comes before the
        // bitmap branch, so a bitmap passed together with an icon category is never shown.
        if (bitmap == null && (category == null || !category.shouldShowIcon)) {
            // Input card
            InputCard(
                titleText = titleText,
                subtitleText = subtitleText,
                onTap = onTap
            )
        } else if (category != null && category.shouldShowIcon) {
            // Preview card with file type icon
            PreviewCardWithIcon(
                titleText = titleText,
                category = category,
                isDimmed = isDimmed,
                onRemove = onRemove
            )
        } else if (bitmap != null) {
            // Preview card with image thumbnail
            PreviewCard(
                titleText = titleText,
                bitmap = bitmap,
                isDimmed = isDimmed,
                onRemove = onRemove
            )
        }

        // Allowed types text
        Text(
            text = allowedTypesText,
            style = DiditTypography.smallCaption,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = DiditDimensions.spacingSM)
        )
    }
}

/**
 * Tappable dashed card shown when no file is selected.
 */
@Composable
private fun InputCard(
    titleText: String,
    subtitleText: String,
    onTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Modifier order matters here. The dashed border is drawn first, then clip bounds the
    // clickable ripple to the same rounded corners, and padding comes last so the padded area is
    // tappable too.
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .dashedBorder(
                color = ThemeManager.pillText.copy(alpha = 0.3f),
                cornerRadius = ThemeManager.radiusButton
            )
            .clip(shape)
            .clickable(onClick = onTap)
            .padding(DiditDimensions.spacingMD)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Document icon container
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(ThemeManager.radiusButton))
                    .background(ThemeManager.surface2),
                contentAlignment = Alignment.Center
            ) {
                // The icon is decorative, with a null contentDescription; the title and subtitle
                // carry the meaning for accessibility.
                Icon(
                    painter = painterResource(R.drawable.didit_ic_document_upload),
                    contentDescription = null,
                    tint = ThemeManager.pillText,
                    modifier = Modifier.size(28.dp)
                )
            }

            Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

            // The subtitle is drawn in pillText at 70% alpha, giving a lighter second line under
            // the primary-colored title.
            Column {
                Text(
                    text = titleText,
                    style = DiditTypography.body,
                    color = ThemeManager.primary
                )
                Text(
                    text = subtitleText,
                    style = DiditTypography.caption,
                    color = ThemeManager.pillText.copy(alpha = 0.7f)
                )
            }
        }
    }
}

/**
 * Preview card shown when a file is selected (image type).
 */
@Composable
private fun PreviewCard(
    titleText: String,
    bitmap: Bitmap,
    isDimmed: Boolean,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // When dimmed, the 0.6 alpha applies to the thumbnail and both texts, but not to the dashed
    // border.
    val alpha = if (isDimmed) 0.6f else 1f
    // Unlike InputCard, this box has no clickable modifier, so tapping a preview does nothing.
    // Only the remove button reacts.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .dashedBorder(
                color = ThemeManager.pillText.copy(alpha = 0.3f),
                cornerRadius = ThemeManager.radiusButton
            )
            .clip(shape)
            .padding(DiditDimensions.spacingMD)
    ) {
        // The full-width row lets the weighted text column take the leftover space, which pushes
        // the remove button to the trailing edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Thumbnail
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .size(60.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
                alpha = alpha
            )

            Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

            // Text info
            Column(modifier = Modifier.weight(1f)) {
                // maxLines = 1 stops a long title from making the row taller.
                Text(
                    text = titleText,
                    style = DiditTypography.body,
                    color = ThemeManager.primary.copy(alpha = alpha),
                    maxLines = 1
                )
                // Previews replace the caller's subtitleText with a fixed string resource, so
                // subtitleText only appears on the input card.
                Text(
                    text = stringResource(R.string.didit_document_loaded),
                    style = DiditTypography.caption,
                    color = ThemeManager.secondary.copy(alpha = alpha)
                )
            }

            // Remove button
            if (!isDimmed) {
                // When dimmed, the button is left out of the composition rather than disabled.
                // onRemove cannot fire, and the text column widens into the freed space.
                IconButton(onClick = onRemove) {
                    // The red tint is a fixed color, not a ThemeManager value, so it stays the
                    // same across themes.
                    Icon(
                        painter = painterResource(R.drawable.didit_ic_trash),
                        contentDescription = stringResource(R.string.didit_document_reset),
                        tint = Color(0xFFE74C3C),
                        modifier = Modifier.size(22.dp)
                    )
                }
            }
        }
    }
}

/**
 * Preview card shown when the selected file's category has a type icon.
 * Shows the file type icon instead of a thumbnail.
 */
@Composable
private fun PreviewCardWithIcon(
    titleText: String,
    category: FileTypeCategory,
    isDimmed: Boolean,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // Here alpha only fades the two texts. The file-type icon and its background box stay fully
    // opaque even when dimmed.
    val alpha = if (isDimmed) 0.6f else 1f
    Box(
        modifier = modifier
            .fillMaxWidth()
            .dashedBorder(
                color = ThemeManager.pillText.copy(alpha = 0.3f),
                cornerRadius = ThemeManager.radiusButton
            )
            .clip(shape)
            .padding(DiditDimensions.spacingMD)
    ) {
        // The layout matches PreviewCard, with a 60.dp leading tile, a weighted text column and a
        // trailing remove button, so both preview kinds line up.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // File type icon thumbnail
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ThemeManager.surface2.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Center
            ) {
                // Color.Unspecified draws the category drawable in its own colors instead of
                // tinting it one color; iconResId must point to a drawable resource.
                Icon(
                    painter = painterResource(category.iconResId),
                    contentDescription = null,
                    tint = androidx.compose.ui.graphics.Color.Unspecified,
                    modifier = Modifier.size(42.dp)
                )
            }

            Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

            // Text info
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = titleText,
                    style = DiditTypography.body,
                    color = ThemeManager.primary.copy(alpha = alpha),
                    maxLines = 1
                )
                // The subtitle uses the same fixed loaded string as the bitmap preview, so both
                // preview kinds read alike.
                Text(
                    text = stringResource(R.string.didit_document_loaded),
                    style = DiditTypography.caption,
                    color = ThemeManager.secondary.copy(alpha = alpha)
                )
            }

            // Remove button
            if (!isDimmed) {
                // The dimmed rule matches PreviewCard: with isDimmed true, no remove control is
                // composed and onRemove cannot be called from this card.
                IconButton(onClick = onRemove) {
                    Icon(
                        painter = painterResource(R.drawable.didit_ic_trash),
                        contentDescription = stringResource(R.string.didit_document_reset),
                        tint = Color(0xFFE74C3C),
                        modifier = Modifier.size(22.dp)
                    )
                }
            }
        }
    }
}
