/*
 * Builds the Compose pieces of a document-upload step: a dashed picker that reports taps through
 * onClick, a one-row file summary, a page preview card, a text-link, a checklist and the common
 * body of result alerts. None of these functions keeps state. They draw only what their parameters
 * say and hand user actions back through callbacks. Text and colours come from string resources
 * and FlowColors.current, read during composition. VfFileKind.PDF is the one kind treated
 * specially: it gets a red badge from PdfRed in VfFileTile, VfPagePreview and the meta text, and
 * every other kind takes the generic path.
 */
package me.didit.sdk.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

// Upload drop area, file rows, document preview and the accent text-link.

private val PdfRed = Color(0xFFD93025)

/**
 * Shows the label above a dashed, rounded, clickable box. enabled only switches off the click; the
 * box looks the same either way.
 */
@Composable
internal fun VfFileDrop(
    label: String,
    hint: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // Read here because FlowColors.current is a composition local, and the drawBehind lambda runs
    // in a DrawScope where it cannot be read.
    val borderColor = FlowColors.current.lineStrong
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, style = FlowType.rowTitle.copy(fontWeight = FontWeight.Normal), color = FlowColors.current.heading)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(FlowColors.current.surface2)
                .drawBehind {
                    // Draws a 1dp dashed outline (4dp dash, 3dp gap) on the box edge. The clip
                    // comes earlier in the chain, so the outline and the click ripple both stay
                    // inside the 16dp corners. The padding comes after clickable, so the whole
                    // padded area takes taps.
                    drawRoundRect(
                        color = borderColor,
                        cornerRadius = CornerRadius(16.dp.toPx()),
                        style = Stroke(
                            width = 1.dp.toPx(),
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx())),
                        ),
                    )
                }
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .shadow(1.dp, shape = RoundedCornerShape(12.dp))
                    .background(FlowColors.current.surface, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(painterResource(R.drawable.didit_ic_vf_upload), contentDescription = null, modifier = Modifier.size(20.dp), tint = FlowColors.current.accent)
            }
            Text(stringResource(R.string.didit_vf_choose_file), style = FlowType.lede, color = FlowColors.current.accent, textAlign = TextAlign.Center)
            Text(hint, style = FlowType.small, color = FlowColors.current.textSubtle, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Fills the hint's two format arguments with maxPoaFileSizeMb(false) and then
 * maxPoaFileSizeMb(true), in that order; swapping them swaps the numbers shown.
 */
@Composable
internal fun vfFormatsHint(): String = stringResource(
    R.string.didit_vf_formats_hint,
    ImageProcessor.maxPoaFileSizeMb(false),
    ImageProcessor.maxPoaFileSizeMb(true),
)

@Composable
internal fun VfFileTile(kind: VfFileKind) {
    // Only PDF gets the red "PDF" tile; any other kind falls through to the generic file icon
    // tile.
    if (kind == VfFileKind.PDF) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(PdfRed, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text("PDF", style = FlowType.chip.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold), color = Color.White)
        }
    } else {
        VfTile(R.drawable.didit_ic_flow_file_text, VfTileSize.Medium)
    }
}

/**
 * Wraps a single VfRow in a VfList, with the file tile on the left.
 */
@Composable
internal fun VfFileRow(
    name: String,
    meta: String,
    kind: VfFileKind,
    onChange: (() -> Unit)?,
) {
    VfList {
        row {
            VfRow(
                title = name,
                description = meta,
                leading = { VfFileTile(kind) },
                trailing = onChange?.let { change -> { VfLink(stringResource(R.string.didit_vf_change), change) } },
            )
        }
    }
}

/** Inline accent text-link with an optional leading icon. */
@Composable
internal fun VfLink(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: Int? = null,
    enabled: Boolean = true,
) {
    // One alpha is applied to both the icon and the text, so a disabled link dims as a whole.
    val color = FlowColors.current.accent.copy(alpha = if (enabled) 1f else 0.4f)
    // The 44dp minimum height and width keep the tap area usable even for a short word. Clipping
    // before clickable keeps the ripple inside the 8dp corners.
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .widthIn(min = 44.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
    ) {
        if (icon != null) {
            Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(16.dp), tint = color)
        }
        Text(
            text,
            style = FlowType.rowTitle.copy(fontWeight = FontWeight.Normal),
            color = color,
            maxLines = 1,
        )
    }
}

/** Page or PDF document preview. */
@Composable
internal fun VfPagePreview(bitmap: Bitmap?, kind: VfFileKind, pageCount: Int?) {
    // The same shape is used for both clip and border, so the outline lines up with the clipped
    // corners.
    val shape = RoundedCornerShape(12.dp)
    // The width is fixed at 180dp and the ratio is width over height, so the card is about 180 /
    // 0.74626863 ≈ 241dp tall.
    Box(
        modifier = Modifier
            .width(180.dp)
            .aspectRatio(0.74626863f)
            .clip(shape)
            .background(Color.White)
            .border(1.dp, FlowColors.current.line, shape),
    ) {
        if (bitmap != null) {
            // Cropped to fill the card's shape.
            Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // Generic page placeholder when there is no bitmap.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The 20dp spacer sits where the PDF badge is drawn, so the placeholder lines
                // start below it. For other kinds this box is 0dp tall, but spacedBy still adds an
                // 8dp gap after it.
                Box(Modifier.height(if (kind == VfFileKind.PDF) 20.dp else 0.dp))
                Box(
                    Modifier
                        .fillMaxWidth(0.7f)
                        .height(8.dp)
                        .background(Color(0xFFD9DDE3), CircleShape),
                )
                // Draws four body lines at 100%, 92%, 96% and 60% of the width under the 70% title
                // bar.
                listOf(1f, 0.92f, 0.96f, 0.6f).forEach { fraction ->
                    Box(
                        Modifier
                            .fillMaxWidth(fraction)
                            .height(6.dp)
                            .background(Color(0xFFE9ECF0), CircleShape),
                    )
                }
            }
        }
        // Placed after the image or placeholder in the Box, so the badge is drawn on top at the
        // default top-start position. The first padding is an outer 16dp margin and the second is
        // the padding inside the red background.
        if (kind == VfFileKind.PDF) {
            Text(
                "PDF",
                style = FlowType.chip.copy(fontSize = 11.sp, fontWeight = FontWeight.Bold, lineHeight = 16.sp),
                color = Color.White,
                modifier = Modifier
                    .padding(16.dp)
                    .background(PdfRed, RoundedCornerShape(4.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
            // pageCount both chooses the plural form and fills the number, so a preview with no
            // count shows no page line.
            if (pageCount != null) {
                Text(
                    text = pluralStringResource(R.plurals.didit_vf_page_of, pageCount, pageCount),
                    style = FlowType.chip.copy(fontSize = 11.sp, fontWeight = FontWeight.Medium, lineHeight = 14.sp),
                    color = Color(0xFF5B6472),
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(16.dp),
                )
            }
        }
    }
}

/**
 * Builds the secondary text for VfFileRow.
 */
@Composable
internal fun vfFileMeta(size: String, kind: VfFileKind, pageCount: Int?): String {
    val pages = pageCount?.let { pluralStringResource(R.plurals.didit_vf_pages, it, it) }
    // listOfNotNull drops the parts that are absent. A non-PDF file with a null pageCount yields
    // just size. A PDF with a count of 3 yields size, "PDF" and the plural pages text, joined by "
    // · ".
    return listOfNotNull(size, if (kind == VfFileKind.PDF) "PDF" else null, pages).joinToString(" · ")
}

/**
 * Lists each label and state pair as a FlowCheck, in list order.
 */
@Composable
internal fun VfChecks(lines: List<Pair<String, FlowCheckState>>) {
    // The list is capped at 280dp wide so long labels wrap instead of filling the screen.
    Column(Modifier.widthIn(max = 280.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        lines.forEach { (label, state) -> FlowCheck(label, state) }
    }
}

/** Shared body of the result alerts: mark, head, optional content, then a tries-left chip. */
@Composable
internal fun ColumnScope.VfAlertBody(
    icon: Int,
    tone: FlowMarkTone,
    title: String,
    body: String?,
    triesLeft: Int? = null,
    // Larger mark; on by default for review-tone alerts.
    large: Boolean = tone == FlowMarkTone.REVIEW,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // The large variant passes a 56dp mark with a 26dp icon; the small one uses VfMark's own
    // defaults.
    if (large) {
        VfMark(icon, tone, size = 56.dp, iconSize = 26.dp)
    } else {
        VfMark(icon, tone)
    }
    VfHead(title, body)
    // The content runs with the caller's ColumnScope as its receiver, so it lays out in the same
    // column between the head and the chip.
    content?.invoke(this)
    // The chip shows only for a positive count. Null, zero or a negative number shows nothing.
    if (triesLeft != null && triesLeft > 0) {
        VfChip(pluralStringResource(R.plurals.didit_vf_tries_left, triesLeft, triesLeft), icon = R.drawable.didit_ic_flow_rotate_cw)
    }
}
