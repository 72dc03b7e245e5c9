package me.didit.sdk.features.face.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.document.camera.CameraControlRow
import me.didit.sdk.features.document.camera.CameraSideAction
import me.didit.sdk.features.document.camera.CameraZoomControl
import me.didit.sdk.features.document.camera.cameraZoomPillSpacing
import me.didit.sdk.features.document.camera.selectableActiveZoomIndex
import me.didit.sdk.features.face.capture.CaptureProgress
import me.didit.sdk.features.face.detection.FaceGate
import me.didit.sdk.features.face.detection.OvalBounds
import me.didit.sdk.features.face.models.FaceFramingState
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType

/** Vertical offset of the face oval. */
val FACE_OVAL_VERTICAL_OFFSET = 32.dp
val RING_MARGIN = 16.dp

private val SHUTTER_SIZE = 76.dp

/**
 * The geometric oval for the face overlay, between the top bar's bottom edge and the controls' top edge,
 * inset by [RING_MARGIN]. Returns `null` while either edge is still unknown.
 */
internal fun Density.faceOvalBounds(
    controlsTop: Float?,
    topBarBottom: Float?,
): OvalBounds? =
    if (controlsTop != null && topBarBottom != null) {
        // The oval spans from the top bar's bottom edge down to the controls' top edge, and the
        // ring margin is converted to pixels with this density.
        OvalBounds(topBarBottom.toDouble(), controlsTop.toDouble(), RING_MARGIN.toPx().toDouble())
    } else {
        null
    }

/**
 * Camera overlay for the face selfie step.
 * - Dark scrim with a transparent oval cutout (`BlendMode.Clear`), so the camera preview shows through the oval.
 * - A single white outline around the oval, hidden once the face is taken.
 *
 * [captureProgress], when non-null, draws a capture ring around the oval.
 */
@Composable
internal fun FaceFrameOverlay(
    instruction: String,
    framingState: FaceFramingState = FaceFramingState.SEARCHING,
    isSuccess: Boolean = false,
    captureProgress: CaptureProgress? = null,
    showCameraButton: Boolean = true,
    isCaptureDisabled: Boolean = false,
    zoomLevels: List<Double> = emptyList(),
    activeZoomLevel: Double? = null,
    isZoomEnabled: Boolean = true,
    onZoomLevelChange: ((Double) -> Unit)? = null,
    cameraSwitchContent: @Composable (() -> Unit)? = null,
    manualHint: String? = null,
    onTips: (() -> Unit)? = null,
    /** Optional oval geometry passed to [FaceGate.ovalRect]. */
    ovalBounds: OvalBounds? = null,
    onControlsTopChange: ((Float) -> Unit)? = null,
    onCapture: (() -> Unit)? = null,
) {
    // The oval outline and the instruction react to either success signal, but the shutter and
    // tips button below hide only on isSuccess.
    val isTaken = isSuccess || framingState == FaceFramingState.SUCCESS

    // A white outline that fades out once the face is taken.
    val lineAlpha by animateFloatAsState(
        targetValue = if (isTaken) 0f else 0.55f,
        animationSpec = tween(200),
        label = "ovalLine",
    )
    // Read here because the semantics lambda below is not composable and cannot call
    // stringResource.
    val shutterLabel = stringResource(R.string.didit_face_take_selfie_label)

    // The oval is sized from the overlay's constraints.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val density = LocalDensity.current
        // Oval geometry: the supplied [ovalBounds] is handed to the gate together with the canvas size.
        val ringHeightPx = with(density) { FACE_OVAL_VERTICAL_OFFSET.toPx() }
        val ovalRect = FaceGate.ovalRect(constraints.maxWidth.toDouble(), constraints.maxHeight.toDouble(), ringHeightPx.toDouble(), ovalBounds)
        // With no oval rect, offset and size fall back to zero, so the cutout and outline draw
        // nothing and the scrim covers the whole frame.
        val ovalOffset: Offset = if (ovalRect != null) Offset(ovalRect.left.toFloat(), ovalRect.top.toFloat()) else Offset.Zero
        val ovalSize: Size = if (ovalRect != null) Size(ovalRect.width.toFloat(), ovalRect.height.toFloat()) else Size.Zero
        val strokePx = with(density) { 1.5.dp.toPx() }

        // === Layer 1: Scrim with oval cutout (Clear blend mode) ===
        // The scrim covers the whole screen. Offscreen compositing lets the Clear blend punch the oval
        // through the scrim so the preview behind this overlay shows through it.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // Dim the entire frame …
                    drawRect(Color(0xDB0B0B0D))
                    // … then punch the elliptical cutout (Clear removes alpha, so the preview shows through).
                    drawOval(Color.Black, topLeft = ovalOffset, size = ovalSize, blendMode = BlendMode.Clear)
                },
        )

        // === Layer 2: White oval outline ===
        Box(
            Modifier
                .fillMaxSize()
                .drawWithContent {
                    drawOval(
                        color = Color.White.copy(alpha = lineAlpha),
                        topLeft = ovalOffset,
                        size = ovalSize,
                        style = Stroke(width = strokePx),
                    )
                },
        )

        // === Layer 3: Capture ring while a capture is in progress ===
        captureProgress?.let { CaptureRing(topLeft = ovalOffset, ringSize = ovalSize, progress = it) }

        // === Layer 4: Instruction + controls ===
        // The instruction is hidden (alpha and semantics) once the face is taken.
        val hintText = faceHintText(instruction, manualHint, showCameraButton, framingState, isSuccess)
        // The instruction pill and zoom control belong to the same bottom stack so the zoom control
        // stays immediately above the shutter row.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG, Alignment.Bottom),
        ) {
            Box(
                modifier = Modifier
                    .alpha(if (isTaken) 0f else 1f)
                    .then(if (isTaken) Modifier.clearAndSetSemantics {} else Modifier)
                    .onGloballyPositioned { onControlsTopChange?.invoke(it.positionInParent().y) },
            ) {
                InstructionPill(text = hintText)
            }
            // The zoom control appears only when there is a change callback and the active level
            // maps to a selectable index.
            val showZoom = onZoomLevelChange != null &&
                selectableActiveZoomIndex(zoomLevels, activeZoomLevel) >= 0
            if (showZoom) {
                CameraZoomControl(
                    zoomLevels = zoomLevels,
                    activeZoomLevel = activeZoomLevel,
                    enabled = isZoomEnabled,
                    onZoomLevelChange = onZoomLevelChange,
                    // Once taken, the zoom control is left out of accessibility, like the instruction.
                    modifier = Modifier.cameraZoomPillSpacing()
                        .then(if (isTaken) Modifier.clearAndSetSemantics {} else Modifier),
                )
            }
            // Match the document camera's bottom row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = CameraControlRow.minHeight)
                    .padding(horizontal = CameraControlRow.sidePadding),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The fixed-width side slots, together with the two equal weights, keep the
                // shutter centred whether or not switch or tips content is present.
                Box(modifier = Modifier.width(CameraControlRow.sideWidth), contentAlignment = Alignment.TopStart) {
                    cameraSwitchContent?.invoke()
                }

                Spacer(Modifier.weight(1f))

                // Shutter (manual confirmation): a thick white outline ring with a solid white core.
                if (showCameraButton && !isSuccess) {
                    Box(
                        modifier = Modifier
                            .size(SHUTTER_SIZE)
                            .clip(CircleShape)
                            .border(4.dp, Color.White.copy(alpha = 0.9f), CircleShape)
                            .clickable(role = Role.Button, onClick = { onCapture?.invoke() })
                            .semantics { contentDescription = shutterLabel },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The 60 dp core inside the 76 dp shutter leaves 8 dp per side. The 4 dp
                        // border takes half of that, leaving a 4 dp dark gap.
                        Box(Modifier.size(60.dp).clip(CircleShape).background(Color.White))
                    }
                } else {
                    // A placeholder of the same size keeps the row height and centring unchanged
                    // after the shutter hides.
                    Spacer(Modifier.size(SHUTTER_SIZE))
                }

                Spacer(Modifier.weight(1f))

                Box(modifier = Modifier.width(CameraControlRow.sideWidth), contentAlignment = Alignment.TopStart) {
                    // Tips follow isSuccess only, matching the shutter rather than isTaken.
                    if (onTips != null && !isSuccess) {
                        CameraSideAction(
                            iconRes = R.drawable.didit_ic_vf_help,
                            label = stringResource(R.string.didit_doc_camera_tips),
                            onClick = onTips,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun InstructionPill(text: String) {
    Row(
        modifier = Modifier
            .padding(horizontal = 20.dp)
            .heightIn(min = 40.dp)
            .clip(RoundedCornerShape(50))
            .background(Color(0xC7141416))
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = text,
            color = Color.White,
            textAlign = TextAlign.Center,
            style = FlowType.check,
        )
    }
}

/**
 * The manual hint replaces the instruction only while searching with the shutter visible and
 * before success. For example, SEARCHING with a non-null hint shows the hint; any other framing
 * state, a hidden shutter or a null hint shows the instruction.
 */
internal fun faceHintText(
    instruction: String,
    manualHint: String?,
    showCameraButton: Boolean,
    framingState: FaceFramingState,
    isSuccess: Boolean,
): String =
    if (showCameraButton && !isSuccess && framingState == FaceFramingState.SEARCHING && manualHint != null) {
        manualHint
    } else {
        instruction
    }
