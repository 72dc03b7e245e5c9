/*
 * Shows the documents the user has already added as a column of bordered rows, each with a
 * thumbnail, a type title and a counter line. AddedDocumentRows reads the shared
 * FeatureTrackingState.addedDocuments list on each composition and hands each entry to
 * AddedThumbnail. AddedThumbnail shows either the document's front scan or an icon for its type,
 * then lays a success check badge over that. The total is supplied by the caller and is used only
 * in the counter text.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import me.didit.sdk.R
import me.didit.sdk.core.state.AddedDocument
import me.didit.sdk.core.state.FeatureTrackingState
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

@Composable
fun AddedDocumentRows(total: Int) {
    val colors = FlowColors.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // List order sets the numbering. An empty list draws an empty column with no rows.
        FeatureTrackingState.addedDocuments.forEachIndexed { index, document ->
            val number = index + 1
            val subtitle = stringResource(
                R.string.didit_flow_counter,
                stringResource(R.string.didit_flow_step_document),
                number,
                total,
            )
            // mergeDescendants makes accessibility services treat the row as one node. Both
            // thumbnail images have null content descriptions, so only the two texts are
            // announced.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 60.dp)
                    .border(1.dp, colors.line, RoundedCornerShape(16.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .semantics(mergeDescendants = true) {},
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                AddedThumbnail(document)
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // A document with no type is titled with the generic ID string.
                    val typeTitle = document.type?.let { stringResource(it.stringResId) }
                        ?: stringResource(R.string.didit_flow_step_id)
                    Text(
                        typeTitle,
                        color = colors.heading,
                        style = FlowType.rowTitle,
                    )
                    // The counter subtitle is nested as the argument of the repeat-added string.
                    val rowDescription = stringResource(R.string.didit_flow_repeat_added, subtitle)
                    Text(
                        rowDescription,
                        color = colors.textSubtle,
                        style = FlowType.rowText,
                    )
                }
            }
        }
    }
}

/**
 * Thumbnail of an added document: its front scan, or the type's icon when
 * there is no scan, with a check badge overlapping the bottom-right.
 */
@Composable
private fun AddedThumbnail(document: AddedDocument) {
    val colors = FlowColors.current
    // Keyed on the document, so the front bitmap is wrapped again only when the document changes.
    // A null front gives null here and selects the icon placeholder.
    val bitmap = remember(document) { document.front?.asImageBitmap() }
    // The fixed 56dp width makes the scan and the placeholder line up. The scan's height follows
    // its aspect ratio through FillWidth, while the placeholder is fixed at 40dp tall.
    Box(modifier = Modifier.width(56.dp)) {
        if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier
                    .width(56.dp)
                    .clip(RoundedCornerShape(6.dp)),
                contentScale = ContentScale.FillWidth,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(width = 56.dp, height = 40.dp)
                    .background(colors.surface3, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // With no document type, the ID-card drawable is shown.
                Icon(
                    painterResource(
                        document.type?.iconResId ?: R.drawable.didit_ic_flow_doc_id_card,
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = colors.heading,
                )
            }
        }
        // Aligned bottom-end and then shifted 6dp right and down, so the 20dp circle hangs past
        // the thumbnail's corner. Box does not clip its children by default, so the overhang stays
        // visible.
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .offset(x = 6.dp, y = 6.dp)
                .size(20.dp)
                .background(colors.successBg, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painterResource(R.drawable.didit_ic_flow_check),
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = colors.success,
            )
        }
    }
}
