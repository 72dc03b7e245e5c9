/*
 * Shows camera tips in a bottom sheet, resolving each tip's title and optional detail from string
 * resources, and can add a secondary upload button below them. The button runs actions directly
 * and does not call onDismiss, so closing after it is left to that callback.
 */
package me.didit.sdk.features.document.camera

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.FlowButton
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.FlowSheetHeader
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.TipRow
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowDimens

/**
 * Sheet listing camera [tips]. When [actions] is given, a button below the tips runs it to upload
 * a file instead.
 */
@Composable
fun CameraTipsSheet(
    tips: List<CameraTip>,
    onDismiss: () -> Unit,
    actions: (() -> Unit)? = null,
) {
    SdkBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = FlowColors.current.surface,
        fillMaxHeightFraction = null,
    ) {
        FlowSheetHeader(stringResource(R.string.didit_doc_camera_tips), onDismiss)
        Column(Modifier.padding(bottom = 16.dp)) {
            tips.forEach { tip ->
                TipRow(tip.icon, stringResource(tip.title), tip.detail?.let { stringResource(it) })
            }
        }
        // Without actions no button is drawn and the sheet shows only the header and tips.
        if (actions != null) {
            FlowButton(
                text = stringResource(R.string.didit_doc_choice_upload),
                onClick = actions,
                kind = FlowButtonKind.SECONDARY,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = FlowDimens.sidePadding, end = FlowDimens.sidePadding, bottom = 16.dp),
            )
        }
    }
}
