/*
 * Draws a camera guide for capturing an ID card or passport: a dimmed full-screen layer with a
 * rounded hole, an outline and optional corner brackets whose colour follows the detection state,
 * and an animated scan line while scanning. DocumentGuideOverlay works out the card size from the
 * available width and aspect ratio. It draws the dim layer, outline, brackets and scan line on one
 * offscreen Canvas through drawOverlayWithCutout and drawCornerGuides, and reports the frame
 * rectangle in canvas pixels through onGuideFrameChange. Over the Canvas, a centred Box of the
 * same card size holds a GhostCard placeholder and a SideTag label above the frame.
 */
package me.didit.sdk.features.document.components

import android.graphics.RectF
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.core.ml.DetectionState
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * When detectionState is Detected, an alignmentProgress of 0.6 or more (or showWarning) switches
 * the corners from white to the warning colour.
 */
private const val ALMOST_THERE_THRESHOLD = 0.6f

@Composable
fun DocumentGuideOverlay(
    isPassport: Boolean,
    isBackSide: Boolean = false,
    detectionState: DetectionState = DetectionState.Ready,
    alignmentProgress: Float = 0f,
    isScanning: Boolean = false,
    showWarning: Boolean = false,
    autoDetectionEnabled: Boolean = true,
    onGuideFrameChange: ((RectF) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Width divided by height. A 340dp-wide frame is about 214.4dp tall for a card (340 / 1.586)
    // and about 239.4dp tall for a passport (340 / 1.42).
    val aspectRatio = if (isPassport) 1.42f else 1.586f
    val cornerLength = 35.dp
    val cornerWidth = 5.dp
    val cornerRadius = 12.dp
    val strokeWidth = 4.dp
    val insetPadding = 4.dp

    // showWarning forces this flag on whatever the progress is, but the flag only matters in the
    // Detected branch below.
    val isAlmostThere = alignmentProgress >= ALMOST_THERE_THRESHOLD || showWarning
    // Only Detected looks at isAlmostThere. Aligned, Scanning and Captured always use the success
    // colour, and NoDocument, Loading, Ready and Error stay white.
    val cornerColor = when (detectionState) {
        is DetectionState.NoDocument,
        is DetectionState.Loading,
        is DetectionState.Ready,
        is DetectionState.Error -> Color.White
        is DetectionState.Detected -> if (isAlmostThere) DiditColors.warning else Color.White
        is DetectionState.Aligned,
        is DetectionState.Scanning,
        is DetectionState.Captured -> DiditColors.success
    }

    // The dp sizes are turned into pixels here so the DrawScope helpers can work with plain
    // floats.
    val density = LocalDensity.current
    val cornerLengthPx = with(density) { cornerLength.toPx() }
    val cornerWidthPx = with(density) { cornerWidth.toPx() }
    val cornerRadiusPx = with(density) { cornerRadius.toPx() }
    val strokeWidthPx = with(density) { strokeWidth.toPx() }
    val insetPaddingPx = with(density) { insetPadding.toPx() }

    // scanLineY sweeps linearly from 0 to 1 in 1500 ms and then back, because the repeat mode is
    // Reverse. The transition runs even when isScanning is false; only the drawing of the line
    // depends on that flag.
    val infiniteTransition = rememberInfiniteTransition(label = "scanning")
    val scanLineY by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scanLine"
    )

    BoxWithConstraints(
        modifier = modifier.fillMaxSize()
    ) {
        // This leaves a 24dp margin on each side, and the next line caps the width at 340dp. For
        // example, a maxWidth of 360dp gives 312dp, so an ID frame is 312 × about 196.7dp.
        val availableWidth = maxWidth - 48.dp
        val cardWidth = minOf(availableWidth, 340.dp)
        val cardHeight = cardWidth / aspectRatio
        // Offscreen compositing renders the Canvas into its own buffer, so the Clear blend in
        // drawOverlayWithCutout erases only this layer's pixels and leaves whatever lies beneath
        // visible through the hole.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        ) {
            // Frame position centered
            val frameWidthPx = cardWidth.toPx()
            val frameHeightPx = cardHeight.toPx()
            // The frame is centred in the canvas. For example, a canvas 1080 px wide and a frame
            // 936 px wide give frameX = 72.
            val frameX = (size.width - frameWidthPx) / 2f
            val frameY = (size.height - frameHeightPx) / 2f
            // The same coordinates are also sent to the callback as an android.graphics.RectF.
            // That call sits inside the draw lambda, so it fires on every redraw, including every
            // scan-line frame while isScanning is true.
            val frameRect = androidx.compose.ui.geometry.Rect(frameX, frameY, frameX + frameWidthPx, frameY + frameHeightPx)

            // Notify parent of frame position
            onGuideFrameChange?.invoke(android.graphics.RectF(frameX, frameY, frameX + frameWidthPx, frameY + frameHeightPx))

            // Dark overlay with cutout for the guide frame
            val overlayColor = Color.Black.copy(alpha = 0.5f)
            // The dim layer is drawn first so that the outline and brackets drawn after it sit on
            // top of it.
            drawOverlayWithCutout(
                frameRect = frameRect,
                cornerRadius = cornerRadiusPx,
                overlayColor = overlayColor
            )

            // A Stroke is centred on the path, so half of strokeWidth falls inside the cutout and
            // half lies over the dim layer.
            drawRoundRect(
                color = cornerColor,
                topLeft = Offset(frameX, frameY),
                size = Size(frameWidthPx, frameHeightPx),
                cornerRadius = CornerRadius(cornerRadiusPx),
                style = Stroke(width = strokeWidthPx)
            )

            // Draw corner guides (only when auto-detection is enabled)
            if (autoDetectionEnabled) {
                // deflate moves every edge 4dp inward, which puts the brackets just inside the
                // outline rather than on top of it.
                val cornerInset = insetPaddingPx
                val cornerFrameRect = frameRect.deflate(cornerInset)

                drawCornerGuides(
                    frameRect = cornerFrameRect,
                    cornerLength = cornerLengthPx,
                    cornerWidth = cornerWidthPx,
                    cornerRadius = cornerRadiusPx,
                    color = cornerColor
                )
            }

            // Scanning line
            if (isScanning) {
                // At scanLineY 0 the line's top meets the frame top, and at 1 it sits 10 px above
                // the frame bottom. The 10 is in raw pixels, while the line height on the next
                // line is in dp.
                val scanLineYPos = frameRect.top + (frameRect.height - 10) * scanLineY
                val scanLineHeight = 6.dp.toPx()

                // The horizontal gradient spans exactly the frame width. It is transparent at both
                // edges and fully opaque in the middle.
                drawRect(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            DiditColors.success.copy(alpha = 0.6f),
                            DiditColors.success,
                            DiditColors.success.copy(alpha = 0.6f),
                            Color.Transparent
                        ),
                        startX = frameRect.left,
                        endX = frameRect.right
                    ),
                    topLeft = Offset(frameRect.left, scanLineYPos),
                    size = Size(frameRect.width, scanLineHeight)
                )
            }
        }

        // This Box has the same size as the Canvas frame and is centred in the same full-size
        // parent, so its bounds line up with the drawn frame.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .size(cardWidth, cardHeight)
        ) {
            // These four states count as a live detection. The remaining states (NoDocument,
            // Loading, Ready, Error) do not.
            val hasLiveDetection = detectionState is DetectionState.Detected ||
                    detectionState is DetectionState.Aligned ||
                    detectionState is DetectionState.Scanning ||
                    detectionState is DetectionState.Captured

            // The placeholder appears only on the front side, and only until detection starts
            // reporting one of the live states above.
            if (!isBackSide && !hasLiveDetection) {
                GhostCard(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 24.dp, vertical = 22.dp)
                )
            }

            // The y offset of -38dp lifts the 28dp-tall tag above the frame's top edge, leaving a
            // 10dp gap between them.
            SideTag(
                isBackSide = isBackSide,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (-38).dp)
            )
        }
    }
}

@Composable
private fun SideTag(
    isBackSide: Boolean,
    modifier: Modifier = Modifier
) {
    // The shadow and the background share this pill shape so their outlines match.
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = modifier
            .height(28.dp)
            .shadow(
                elevation = 8.dp,
                shape = shape,
                ambientColor = Color.Black.copy(alpha = 0.3f),
                spotColor = Color.Black.copy(alpha = 0.3f)
            )
            .background(
                color = if (isBackSide) ThemeManager.button1 else Color.White.copy(alpha = 0.18f),
                shape = shape
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative (contentDescription is null), so the text is what describes the
        // tag.
        Icon(
            painter = painterResource(
                if (isBackSide) {
                    R.drawable.didit_ic_vf_rotate_cw
                } else {
                    R.drawable.didit_ic_vf_doc_id_card
                }
            ),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color.White
        )
        // Upper-casing uses the device's default locale, so the casing rules follow that locale.
        Text(
            text = stringResource(
                if (isBackSide) R.string.didit_doc_tag_back else R.string.didit_doc_tag_front
            ).uppercase(Locale.getDefault()),
            color = Color.White,
            style = FlowType.small.copy(
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = FlowType.tracking(0.8.sp),
                lineHeight = 12.sp
            )
        )
    }
}

@Composable
private fun GhostCard(modifier: Modifier = Modifier) {
    // clearAndSetSemantics with an empty block removes this whole placeholder from the
    // accessibility tree.
    Row(
        modifier = modifier.clearAndSetSemantics { },
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The photo box takes 31% of the row width with a 3:4 aspect ratio.
        Box(
            modifier = Modifier
                .fillMaxWidth(0.31f)
                .aspectRatio(0.75f)
                .clip(RoundedCornerShape(10.dp))
                .border(
                    width = 2.dp,
                    color = Color.White.copy(alpha = 0.42f),
                    shape = RoundedCornerShape(10.dp)
                )
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Shapes are written in a grid 60 units wide. Because of the 0.75 aspect ratio the
                // box is 80 units tall, so y = 80 is the bottom edge; scale maps units to pixels.
                val scale = size.width / 60f
                val stroke = Color.White.copy(alpha = 0.4f)
                // This circle is the head, centred at (30, 32) with radius 13 units.
                drawCircle(
                    color = stroke,
                    radius = 13f * scale,
                    center = Offset(30f * scale, 32f * scale)
                )
                // Two cubic curves rise from the bottom-left (6, 80) to a peak at (30, 50) and
                // fall back to (54, 80). close() then seals the shape along the bottom edge.
                val shoulders = Path().apply {
                    moveTo(6f * scale, 80f * scale)
                    cubicTo(
                        8f * scale, 58f * scale,
                        20f * scale, 50f * scale,
                        30f * scale, 50f * scale
                    )
                    cubicTo(
                        40f * scale, 50f * scale,
                        52f * scale, 58f * scale,
                        54f * scale, 80f * scale
                    )
                    close()
                }
                drawPath(path = shoulders, color = stroke)
            }
        }

        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Four text-like bars, each taking the given fraction of the column width.
            listOf(0.78f, 0.56f, 0.88f, 0.44f).forEach { fillFraction ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth(fillFraction)
                        .height(9.dp)
                        .background(
                            color = Color.White.copy(alpha = 0.34f),
                            shape = RoundedCornerShape(5.dp)
                        )
                )
            }
        }
    }
}

/**
 * Both calls assume the caller has set the Offscreen compositing strategy. Otherwise the Clear
 * step may erase more than this layer.
 */
private fun DrawScope.drawOverlayWithCutout(
    frameRect: androidx.compose.ui.geometry.Rect,
    cornerRadius: Float,
    overlayColor: Color
) {
    // Both shapes are added with the default direction and fill rule, so the rounded area is
    // filled as well. The hole comes from the Clear draw below.
    val overlayPath = Path().apply {
        addRect(androidx.compose.ui.geometry.Rect(0f, 0f, size.width, size.height))
        addRoundRect(
            RoundRect(
                left = frameRect.left,
                top = frameRect.top,
                right = frameRect.right,
                bottom = frameRect.bottom,
                cornerRadius = CornerRadius(cornerRadius)
            )
        )
    }
    drawPath(overlayPath, overlayColor, blendMode = BlendMode.SrcOver)

    // BlendMode.Clear sets every pixel inside the rounded frame to fully transparent, whatever the
    // colour passed, which opens the cutout.
    drawRoundRect(
        color = Color.Transparent,
        topLeft = Offset(frameRect.left, frameRect.top),
        size = Size(frameRect.width, frameRect.height),
        cornerRadius = CornerRadius(cornerRadius),
        blendMode = BlendMode.Clear
    )
}

/**
 * Draws eight straight segments, two per corner, running along the edges. Each segment starts
 * cornerRadius away from the corner and ends cornerLength away. With 12dp and 35dp, each segment
 * covers 23dp of edge before the round caps are added.
 */
private fun DrawScope.drawCornerGuides(
    frameRect: androidx.compose.ui.geometry.Rect,
    cornerLength: Float,
    cornerWidth: Float,
    cornerRadius: Float,
    color: Color
) {
    // Starting each segment at cornerRadius leaves the curved part of each corner undrawn. If
    // cornerLength were smaller than cornerRadius, the segments would run backward toward the
    // corner.
    val startOffset = cornerRadius

    // Top-left corner (horizontal then vertical)
    drawLine(
        color = color,
        start = Offset(frameRect.left + startOffset, frameRect.top),
        end = Offset(frameRect.left + cornerLength, frameRect.top),
        strokeWidth = cornerWidth,
        cap = StrokeCap.Round
    )
    drawLine(
        color = color,
        start = Offset(frameRect.left, frameRect.top + startOffset),
        end = Offset(frameRect.left, frameRect.top + cornerLength),
        strokeWidth = cornerWidth,
        cap = StrokeCap.Round
    )

    // Top-right corner
    drawLine(
        color = color,
        start = Offset(frameRect.right - startOffset, frameRect.top),
        end = Offset(frameRect.right - cornerLength, frameRect.top),
        strokeWidth = cornerWidth,
        cap = StrokeCap.Round
    )
    drawLine(
        color = color,
        start = Offset(frameRect.right, frameRect.top + startOffset),
        end = Offset(frameRect.right, frameRect.top + cornerLength),
        strokeWidth = cornerWidth,
        cap = StrokeCap.Round
    )

    // Bottom-left corner
    drawLine(
        color = color,
        start = Offset(frameRect.left + startOffset, frameRect.bottom),
        end = Offset(frameRect.left + cornerLength, frameRect.bottom),
        strokeWidth = cornerWidth,
        cap = StrokeCap.Round
    )
    // On the bottom edge the y values are subtracted, so the vertical segments run upward from the
    // bottom edge.
    drawLine(
        color = color,
        start = Offset(frameRect.left, frameRect.bottom - startOffset),
        end = Offset(frameRect.left, frameRect.bottom - cornerLength),
        strokeWidth = cornerWidth,
        cap = StrokeCap.Round
    )

    // Bottom-right corner
    drawLine(
        color = color,
        start = Offset(frameRect.right - startOffset, frameRect.bottom),
        end = Offset(frameRect.right - cornerLength, frameRect.bottom),
        strokeWidth = cornerWidth,
        cap = StrokeCap.Round
    )
    drawLine(
        color = color,
        start = Offset(frameRect.right, frameRect.bottom - startOffset),
        end = Offset(frameRect.right, frameRect.bottom - cornerLength),
        strokeWidth = cornerWidth,
        cap = StrokeCap.Round
    )
}
