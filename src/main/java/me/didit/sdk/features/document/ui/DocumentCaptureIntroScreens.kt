/*
 * Compose screens for the start of document capture: a get-ready screen with tips, a screen
 * choosing between camera capture and gallery upload for the front or back side, and a chip
 * showing the country flag and document label. Both screens draw into StepScreen inside a header
 * slot supplied by the caller. Navigation is left entirely to the caller's callbacks (onContinue,
 * onTakePhoto, onUpload), so these composables hold no flow state. The only remembered value is
 * the camera permission result on the get-ready screen.
 */
package me.didit.sdk.features.document.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import me.didit.sdk.R
import me.didit.sdk.features.document.components.ChoiceGroup
import me.didit.sdk.features.document.components.ChoiceRow
import me.didit.sdk.features.document.components.documentLabel
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.components.HowTo
import me.didit.sdk.ui.components.HowToLoop
import me.didit.sdk.ui.components.ProblemAction
import me.didit.sdk.ui.components.ProblemActionStyle
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.StepHead
import me.didit.sdk.ui.components.StepScreen
import me.didit.sdk.ui.components.TipRow
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

/**
 * Get-ready step for document capture: tips and a "Continue" action. The camera permission
 * is checked once; when it isn't granted, a short note about the camera is shown.
 */
@Composable
fun DocumentGetReadyScreen(
    header: @Composable () -> Unit,
    onContinue: () -> Unit,
) {
    val context = LocalContext.current
    // remember has no keys, so the permission is read on first composition and kept across
    // recompositions. If the user grants the camera while this screen stays composed, the note
    // stays visible until the screen leaves composition and is composed again.
    val cameraAllowed = remember {
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    }
    // Continue is the screen's single primary action. The screen never requests the permission
    // itself; whatever onContinue does runs whether or not the camera is allowed.
    StepScreen(
        header = header,
        actions = listOf(ProblemAction(stringResource(R.string.didit_common_continue), ProblemActionStyle.PRIMARY, onClick = onContinue)),
    ) {
        StepHead(
            title = stringResource(R.string.didit_doc_ready_title),
            subtitle = stringResource(R.string.didit_doc_ready_body),
        )
        HowToLoop(HowTo.ID_PHOTO, label = stringResource(R.string.didit_doc_ready_video_label))
        Column {
            TipRow(R.drawable.didit_ic_vf_id_card, stringResource(R.string.didit_doc_ready_id_title), stringResource(R.string.didit_doc_ready_id_detail))
            TipRow(R.drawable.didit_ic_vf_sun, stringResource(R.string.didit_doc_ready_light_title), stringResource(R.string.didit_doc_ready_light_detail))
        }
        // The camera note appears only when the permission was not granted at first composition.
        if (!cameraAllowed) {
            Text(stringResource(R.string.didit_doc_ready_camera), style = FlowType.small, color = FlowColors.current.textSubtle)
        }
    }
}

/**
 * Choice step: "Take photo" or "Upload from gallery". [onTakePhoto] is null when capture
 * isn't offered for this document — upload is then the only action.
 */
@Composable
fun DocumentCaptureChoice(
    header: @Composable () -> Unit,
    back: Boolean,
    country: Country?,
    documentType: DocumentType?,
    onTakePhoto: (() -> Unit)?,
    onUpload: () -> Unit,
    extra: @Composable () -> Unit = {},
) {
    // The actions list is empty because each choice row has its own click handler, so this screen
    // has no footer button.
    StepScreen(header = header, actions = emptyList()) {
        // The chip is skipped when documentType is null. A null country still shows the chip, with
        // the label only and no flag.
        if (documentType != null) DocumentChip(country, documentType)
        // The back flag selects only the title. The subtitle is the same for both sides.
        StepHead(
            title = stringResource(
                if (back) R.string.didit_doc_capture_back_title
                else R.string.didit_doc_capture_front_title,
            ),
            subtitle = stringResource(R.string.didit_doc_choice_body),
        )
        ChoiceGroup(null) {
            // With onTakePhoto null, this row is left out and upload becomes the only row.
            // Otherwise the callback itself becomes the row's onClick, and the row is listed first
            // and marked recommended.
            onTakePhoto?.let {
                ChoiceRow(
                    title = stringResource(R.string.didit_doc_choice_take),
                    detail = stringResource(R.string.didit_doc_choice_take_detail),
                    leading = {
                        Image(
                            painter = painterResource(R.drawable.didit_ic_vf_camera),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                        )
                    },
                    onClick = it,
                    recommended = true,
                )
            }
            ChoiceRow(
                title = stringResource(R.string.didit_doc_choice_upload),
                detail = stringResource(R.string.didit_doc_choice_upload_detail, 10),
                leading = {
                    Image(
                        painter = painterResource(R.drawable.didit_ic_vf_upload),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                    )
                },
                onClick = onUpload,
            )
        }
        // The note always follows the choice group, whichever rows are shown.
        Text(stringResource(R.string.didit_doc_choice_note), style = FlowType.small, color = FlowColors.current.textSubtle)
        // The caller's extra content is drawn last, below the note; by default it draws nothing.
        extra()
    }
}

/** Country flag + document label, shown above the StepHead. */
@Composable
fun DocumentChip(country: Country?, documentType: DocumentType) {
    // RoundedCornerShape(50) means 50 percent corners, giving the border fully rounded pill ends.
    // The minimum height of 32dp keeps the chip from shrinking below that even with short text.
    Row(
        modifier = Modifier
            .heightIn(min = 32.dp)
            .border(width = 1.dp, color = FlowColors.current.line, shape = RoundedCornerShape(50))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The flag is drawn only for a known country. The same country code, or null, goes to
        // documentLabel, so the label can vary by country.
        country?.let { RemoteFlagView(countryCode = it.code, size = 16.dp) }
        Text(documentLabel(documentType, country?.code), style = FlowType.small, color = FlowColors.current.heading)
    }
}
