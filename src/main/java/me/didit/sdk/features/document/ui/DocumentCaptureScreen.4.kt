package me.didit.sdk.features.document.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.document.camera.CameraControlRow
import me.didit.sdk.features.document.camera.CameraOption
import me.didit.sdk.features.document.camera.CameraSideAction
import me.didit.sdk.features.document.camera.CameraSwitchState
import me.didit.sdk.features.document.camera.CameraSwitchSheet
import me.didit.sdk.features.document.camera.CameraTipsSheet
import me.didit.sdk.features.document.camera.CameraTip
import me.didit.sdk.features.document.camera.CameraZoomControl
import me.didit.sdk.features.document.camera.cameraZoomPillSpacing
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType

@Composable
fun BottomControls(
    enabled: Boolean,
    showShutter: Boolean,
    instructionText: String,
    hintTone: CameraHintTone,
    hidden: Boolean = false,
    switchState: CameraSwitchState?,
    onSwitchCamera: (CameraOption) -> Unit,
    onCapture: () -> Unit,
    onHelp: (() -> Unit)?,
    zoomLevels: List<Double>,
    selectedZoom: Double?,
    zoomEnabled: Boolean,
    onZoomLevelChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
    onPanelVisibilityChange: (Boolean) -> Unit = {},
) {
    // Plain remember: both sheets start closed again after the activity is recreated.
    var showTips by remember { mutableStateOf(false) }
    var showCamera by remember { mutableStateOf(false) }
    // True while the tips sheet or the camera-switch sheet is open.
    val panelVisible = showTips || showCamera && switchState != null
    // Keyed on panelVisible, so the parent hears every change. onDispose sends false before each
    // new value and when this leaves composition, so the parent is never left believing a sheet is
    // open after the controls are gone.
    DisposableEffect(panelVisible) {
        onPanelVisibilityChange(panelVisible)
        onDispose { onPanelVisibilityChange(false) }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
    ) {
        // ARGB colors: 0xEB is about 92% opacity, 0xC7 about 78%.
        val hintBg = when (hintTone) {
            CameraHintTone.WARN -> Color(0xEB9A5200)
            CameraHintTone.NEUTRAL -> Color(0xC7141416)
        }
        // Hidden uses alpha 0 rather than removing the row, so it keeps its height and the zoom
        // and control rows below do not move; clearAndSetSemantics stops hidden text from being
        // read or announced.
        Row(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .alpha(if (hidden) 0f else 1f)
                .then(
                    if (hidden) Modifier.clearAndSetSemantics {}
                    else Modifier,
                )
                .heightIn(min = 40.dp)
                .clip(RoundedCornerShape(50))
                .background(hintBg)
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only WARN shows the alert icon; NEUTRAL is text only.
            if (hintTone != CameraHintTone.NEUTRAL) {
                Icon(
                    painter = painterResource(
                        R.drawable.didit_ic_vf_alert,
                    ),
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(18.dp),
                )
            }
            Text(
                text = instructionText,
                color = Color.White,
                style = FlowType.check,
                textAlign = TextAlign.Center,
            )
        }

        CameraZoomControl(
            levels = zoomLevels,
            selected = selectedZoom,
            enabled = enabled,
            docked = zoomEnabled,
            onSelect = onZoomLevelChange,
            modifier = Modifier.cameraZoomPillSpacing(),
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = CameraControlRow.minHeight)
                .padding(horizontal = CameraControlRow.sidePadding),
            verticalAlignment = Alignment.Top,
        ) {
            // Fixed width holds its space even when switchState is null, so the shutter keeps its
            // position.
            Box(
                modifier = Modifier.width(CameraControlRow.sideWidth),
                contentAlignment = Alignment.TopStart,
            ) {
                if (switchState != null) {
                    CameraSideAction(
                        iconRes = R.drawable.didit_ic_vf_camera_switch,
                        label = stringResource(R.string.didit_camera_switch),
                        loading = switchState.isSwitching,
                        onClick = {
                            onPanelVisibilityChange(true)
                            showCamera = true
                        },
                    )
                }
            }
            // Equal weights on both sides center the shutter between the side actions.
            Spacer(Modifier.weight(1f))
            if (showShutter) {
                Box(
                    modifier = Modifier
                        .size(CameraControlRow.shutter)
                        .clip(CircleShape)
                        .border(4.dp, Color.White.copy(alpha = if (enabled) 1f else 0.5f), CircleShape)
                        .clickable(
                            enabled = enabled,
                            role = Role.Button,
                            onClickLabel = stringResource(R.string.didit_doc_choice_take),
                            onClick = onCapture,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        modifier = Modifier
                            .size(60.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = if (enabled) 1f else 0.5f)),
                    )
                }
            } else {
                // Same size as the shutter so the side actions stay put when it is hidden.
                Spacer(Modifier.size(CameraControlRow.shutter))
            }
            Spacer(Modifier.weight(1f))
            CameraSideAction(
                iconRes = R.drawable.didit_ic_vf_help,
                label = stringResource(R.string.didit_doc_camera_tips),
                onClick = {
                    onPanelVisibilityChange(true)
                    showTips = true
                },
            )
        }
    }

    if (showTips) {
        CameraTipsSheet(
            tips = CameraTip.DOCUMENT,
            onDismiss = { showTips = false },
            actions = onHelp?.let { open ->
                { showTips = false; open() }
            },
        )
    }
    // If switchState turns null while showCamera is true, the sheet disappears but showCamera
    // stays true, so it reopens when switchState returns.
    if (showCamera && switchState != null) {
        CameraSwitchSheet(
            options = switchState.options,
            selectedId = switchState.selected?.id,
            onSelected = onSwitchCamera,
            onDismiss = { showCamera = false },
        )
    }
}
