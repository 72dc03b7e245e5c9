/*
 * Shows two steps of the document capture flow. ReadingDocumentScreen has no actions and shows the
 * captured photo, if any, while the document is read. NowTheBackScreen asks for the back side: it
 * shows what was received for the front and calls onScanBack from its one primary button. It reads
 * the document type and country from LocalDocumentFlow. Both screens draw photos through
 * DocumentPhoto, which crops a bitmap into a card-shaped, bordered box.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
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
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.HowTo
import me.didit.sdk.ui.components.HowToLoop
import me.didit.sdk.ui.components.ProblemAction
import me.didit.sdk.ui.components.ProblemActionStyle
import me.didit.sdk.ui.components.ProblemScreen
import me.didit.sdk.ui.components.ProblemTone
import me.didit.sdk.ui.components.StepHead
import me.didit.sdk.ui.components.StepScreen
import me.didit.sdk.ui.components.problemToneColors
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun ReadingDocumentScreen(photo: ImageBitmap?) {
    // The empty actions list gives this screen no buttons; the second positional lambda is the
    // slot that carries the photo.
    ProblemScreen(
        title = stringResource(R.string.didit_doc_reading_title),
        body = stringResource(R.string.didit_doc_reading_body),
        actions = emptyList(),
        {},
        {
            // A null photo leaves the slot empty. At 240 dp wide, DocumentPhoto makes the image
            // about 151 dp tall (240 × 54 / 85.6 ≈ 151.4).
            photo?.let { DocumentPhoto(it, size = 240.dp) }
        },
    ) {}
}

@Composable
internal fun NowTheBackScreen(frontPhoto: ImageBitmap?, onScanBack: () -> Unit) {
    // Read once and used twice below; documentType and country may each be null, and every use
    // checks for that.
    val flow = LocalDocumentFlow.current

    // The only action forwards straight to onScanBack, so moving on to the back capture is left to
    // the caller.
    StepScreen(
        {},
        actions = listOf(
            ProblemAction(
                text = stringResource(R.string.didit_doc_photograph_back),
                style = ProblemActionStyle.PRIMARY,
                icon = R.drawable.didit_ic_vf_rotate_cw,
                onClick = onScanBack,
            ),
        ),
    ) {
        StepHead(
            title = stringResource(R.string.didit_doc_back_title),
            subtitle = stringResource(R.string.didit_doc_back_body),
        )
        HowToLoop(
            howTo = HowTo.ID_FLIP,
            label = stringResource(R.string.didit_doc_back_video_label),
        )

        // What came in: the front photo when there is one, otherwise a tile for the document
        // type, with a check badge drawn over it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, FlowColors.current.line, RoundedCornerShape(16.dp))
                .padding(horizontal = 16.dp, vertical = 12.dp)
                .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // This is the background/foreground pair for the success tone, chosen by the current
            // dark-mode flag; only the check badge uses it.
            val (toneBg, toneFg) = problemToneColors(ProblemTone.SUCCESS, ThemeManager.isDark)
            Box(contentAlignment = Alignment.TopStart) {
                // The front photo wins over the type tile. If both the photo and documentType are
                // null, only the badge is drawn.
                if (frontPhoto != null) DocumentPhoto(frontPhoto, size = 64.dp)
                else flow.documentType?.let { ChoiceTile(documentIcon(it)) }
                // The badge is aligned to the bottom-end corner and pushed 6 dp outward, so it
                // hangs over the thumbnail's edge. The ground-coloured circle, with 1 dp of
                // padding before the tone circle, leaves a 1 dp ring that separates the badge from
                // the image under it.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .offset(x = 6.dp, y = 6.dp)
                        .size(20.dp)
                        .background(FlowColors.current.ground, CircleShape)
                        .padding(1.dp)
                        .background(toneBg, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // The icon has no content description; its meaning reaches accessibility
                    // through the row's merged semantics and polite live region, which announce
                    // the received text.
                    Icon(
                        painter = painterResource(R.drawable.didit_ic_vf_check),
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = toneFg,
                    )
                }
            }
            // weight(1f) gives the text column whatever width is left after the thumbnail and the
            // 14 dp gap.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = stringResource(R.string.didit_doc_back_received),
                    color = FlowColors.current.heading,
                    style = FlowType.rowTitle,
                )
                // The label line is skipped when no type is known; the country code is passed as
                // null when no country is set.
                flow.documentType?.let { type ->
                    Text(
                        text = documentLabel(type, countryCode = flow.country?.code),
                        color = FlowColors.current.textSubtle,
                        style = FlowType.small,
                    )
                }
            }
        }
    }
}

// ---------------------------------------------------------------------------
// MARK: - Shared bits
// ---------------------------------------------------------------------------

@Composable
internal fun DocumentPhoto(photo: ImageBitmap, size: Dp) {
    // The same shape is used for the clip and the border, so the border follows the rounded
    // corners of the cropped image.
    val shape = RoundedCornerShape(10.dp)
    // Height comes from width. For example, size 64 dp gives about 40.4 dp. Crop scales the bitmap
    // to fill that box and trims any overflow, so bitmaps of any aspect ratio fill the same frame.
    Image(
        bitmap = photo,
        contentDescription = null,
        modifier = Modifier
            .width(size)
            .height(size * 54f / 85.6f) // card ratio, landscape
            .clip(shape)
            .border(1.dp, FlowColors.current.line, shape),
        contentScale = ContentScale.Crop,
    )
}
