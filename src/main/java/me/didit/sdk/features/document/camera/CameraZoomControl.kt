/*
 * Draws a camera zoom selector: a translucent pill with a white thumb that springs onto the active
 * level's button, plus a blurred snapshot overlay. CameraZoomControl first asks
 * selectableActiveZoomIndex for the active index and draws nothing when it gets -1. The pill
 * width, thumb offset and button row are all computed from the same private dp constants, so
 * changing one of them moves all three together. Each ZoomLevelButton reports a tap through
 * onZoomLevelChange only when it is not already active. ZoomSnapshotOverlay separately fades a
 * ZoomSnapshot bitmap in and out, scaled up and blurred.
 */
package me.didit.sdk.features.document.camera

import android.view.HapticFeedbackConstants
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.ConfigurationCompat
import java.text.NumberFormat
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions

/**
 * Segmented zoom control.
 *
 * Renders a pill background + sliding white thumb + centered row of buttons.
 * The thumb is positioned from the fixed geometry: thumbX = padding + activeIndex
 * × (buttonSize + spacing), centered on the active button.
 */
@Composable
fun CameraZoomControl(
    zoomLevels: List<Double>,
    activeZoomLevel: Double?,
    enabled: Boolean = true,
    /**
     * Animates the entire pill out of view without pulling the subtree from composition.
     * While hidden, the buttons are not clickable.
     */
    visible: Boolean = true,
    onZoomLevelChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Hide rule: a single optical level means there's no zoom to choose.
    val activeIndex = selectableActiveZoomIndex(zoomLevels, activeZoomLevel)
    // The control also hides when activeZoomLevel is null or absent from zoomLevels. Returning
    // here happens before any animation state is created.
    if (activeIndex < 0) return

    val accessibilityLabel = stringResource(R.string.didit_general_camera_zoom)

    // The visibility fade runs 300 ms with linear easing, so the pill stays in composition while
    // it fades.
    val pillAlpha by animateFloatAsState(
        targetValue = if (visible) 1f else 0f,
        animationSpec = tween(
            durationMillis = 300,
            easing = LinearEasing,
        ),
        label = "zoomPillVisibility",
    )
    // This factor multiplies pillAlpha in the graphicsLayer below. Visible and disabled gives 0.5
    // opacity; hidden gives 0 either way.
    val pillDisabledAlpha = if (enabled) 1f else 0.5f
    // Clickability switches off as soon as visible turns false, even though the fade still has 300
    // ms to run.
    val controlEnabled = enabled && visible

    // The target offset comes from thumbOffsetX. For example, index 2 gives 4 + 32·2 + 14 − 20 =
    // 62 dp from the inner box's left edge.
    val thumbOffset by animateDpAsState(
        targetValue = thumbOffsetX(activeIndex),
        animationSpec = thumbSpring,
        label = "zoomThumbOffset",
    )

    // Locale-aware decimal format with at most one fraction digit.
    // 0.5 → "0,5" in fr-FR, "0.5" in en-US.
    val configuration = LocalConfiguration.current
    // This takes the first configured locale and falls back to the JVM default when the list has
    // no entry at index 0.
    val locale = ConfigurationCompat.getLocales(configuration)[0] ?: Locale.getDefault()
    // The formatter is rebuilt only when the locale changes. With no minimum fraction digits, 1.0
    // formats as "1" and 0.5 as "0.5".
    val numberFormat = remember(locale) {
        NumberFormat.getInstance(locale).apply { maximumFractionDigits = 1 }
    }
    // For three levels the width is 4·2 + 28·3 + 4·2 = 100 dp, which equals the row width plus 4
    // dp of padding on each side.
    val pillWidth = zoomButtonSpacing * (zoomLevels.size - 1) + zoomButtonDiameter * zoomLevels.size + pillHorizontalPadding * 2

    // The outer box is pillHeight (32 dp) tall, while the inner box is forced to the 40 dp thumb
    // height. The thumb therefore overhangs the pill by 4 dp above and below without enlarging the
    // layout.
    Box(modifier = modifier.width(pillWidth).height(pillHeight)) {
        Box(
            modifier = Modifier
                .requiredSize(width = pillWidth, height = thumbDiameter)
                .graphicsLayer { alpha = pillAlpha * pillDisabledAlpha }
                .semantics {
                    // The whole group gets one spoken label, and each button still exposes its own
                    // selected state.
                    contentDescription = accessibilityLabel
                },
        ) {
            // Pill background — absolutely behind the buttons row, theme-independent.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(width = pillWidth, height = pillHeight)
                    .background(Color.Black.copy(alpha = 0.4f), CircleShape),
            )

            // Sliding thumb: layered drop shadow + white circle.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .offset(x = thumbOffset)
                    .size(thumbDiameter)
                    .drawBehind {
                        // Two stacked shadow layers are drawn behind the thumb: first a lower,
                        // wider one, then a tighter one closer to the thumb.
                        thumbShadowLayer(offsetY = 4.dp.toPx(), blur = 6.dp.toPx(), spread = (-1).dp.toPx())
                        thumbShadowLayer(offsetY = 2.dp.toPx(), blur = 4.dp.toPx(), spread = (-2).dp.toPx())
                    }
                    .background(thumbColor, CircleShape),
            )

            // Buttons on top of the pill — absolutely-centered row so geometry matches the pill math.
            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(zoomButtonSpacing),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The list order is the on-screen order, which is why activeIndex from indexOf
                // lines the thumb up with the matching button.
                zoomLevels.forEach { level ->
                    val isActive = level == activeZoomLevel
                    // The button whose level equals activeZoomLevel shows the active label style.
                    ZoomLevelButton(
                        formatted = numberFormat.format(level),
                        active = isActive,
                        enabled = controlEnabled,
                        onClick = { onZoomLevelChange(level) },
                    )
                }
            }
        }
    }
}

/**
 * The single optical zoom index the control should visually select, or `-1` when the row must
 * hide (a single optical level has no zoom to choose — see [CameraZoomControl]'s hide rule).
 */
internal fun selectableActiveZoomIndex(
    zoomLevels: List<Double>,
    activeZoomLevel: Double?,
): Int {
    // Fewer than two levels, or no active level, returns -1 so the caller hides the control.
    if (zoomLevels.size < 2 || activeZoomLevel == null) return -1
    // indexOf returns the first matching position, or -1 when the level is not in the list.
    return zoomLevels.indexOf(activeZoomLevel)
}

/**
 * Multi-layer drop shadow approximation: 0,4 +blur 6, then 0,2 +blur 4, both reduced spread.
 * Compose does not support multi-layer shadows directly; using two stacked gradient circles.
 */
private fun DrawScope.thumbShadowLayer(offsetY: Float, blur: Float, spread: Float) {
    // The shadow centre is shifted down by offsetY, so the shadow shows mostly below the thumb.
    val center = Offset(x = size.width / 2, y = size.height / 2 + offsetY)
    // The solid core radius is half the thumb plus the negative spread, floored at 0, and the blur
    // is added as a fading ring. For the first layer, 20 − 1 = 19 dp of core plus 6 dp of blur
    // gives a 25 dp radius.
    val radius = (size.minDimension / 2 + spread).coerceAtLeast(0f) + blur
    // The colour stays solid up to core/radius (19/25 = 0.76) and then fades to transparent at the
    // outer radius.
    drawCircle(
        brush = Brush.radialGradient(
            colorStops = arrayOf(
                0.0f to thumbShadowColor,
                ((size.minDimension / 2 + spread).coerceAtLeast(0f)) / radius to thumbShadowColor,
                1.0f to thumbShadowColor.copy(alpha = 0f),
            ),
            center = center,
            radius = radius,
        ),
        radius = radius,
        center = center,
    )
}

/**
 * Only vertical padding is applied; start and end are explicitly zero.
 */
fun Modifier.cameraZoomPillSpacing(): Modifier = this.padding(
    start = 0.dp,
    top = DiditDimensions.spacingXS,
    end = 0.dp,
    bottom = DiditDimensions.spacingSM,
)

private val zoomButtonDiameter = 28.dp
private val zoomButtonSpacing = 4.dp
private val thumbDiameter = 40.dp
private val pillHorizontalPadding = 4.dp
private val pillVerticalPadding = 2.dp
/**
 * The pill is 28 + 2·2 = 32 dp tall, shorter than the 40 dp thumb.
 */
private val pillHeight = zoomButtonDiameter + pillVerticalPadding * 2

/** Theme-independent thumb color. */
private val thumbColor = Color(0xFFFEFEFE)

/** Label color on the selected (white-thumb) hole. */
private val activeLabelColor = Color(0xFF1A1A1A)

/**
 * A damping ratio below 1 lets the thumb overshoot slightly before settling; stiffness 500 keeps
 * the slide quick.
 */
private val thumbSpring = spring<Dp>(
    stiffness = 500f,
    dampingRatio = 0.85f,
)

/**
 * This easing is used only by ZoomSnapshotOverlay's fade.
 */
private val snapshotFadeEasing = CubicBezierEasing(0.0f, 0.0f, 0.2f, 1.0f)

private val thumbShadowColor = Color.Black.copy(alpha = 0.10f)

/**
 * The result is the active button's left edge plus half the button, minus half the thumb, so the
 * 40 dp thumb is centred on the 28 dp button. Index 0 gives 4 + 14 − 20 = −2 dp, slightly past the
 * pill's left edge.
 */
private fun thumbOffsetX(activeIndex: Int): Dp =
    pillHorizontalPadding +
        (zoomButtonSpacing + zoomButtonDiameter) * activeIndex +
        zoomButtonDiameter / 2 -
        thumbDiameter / 2

@Composable
private fun ZoomLevelButton(
    formatted: String,
    active: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The view is captured so the click lambda can trigger haptic feedback.
    val view = LocalView.current
    // Active labels are dark on the white thumb, and inactive ones are 70% white. The colour
    // change animates over 200 ms.
    val labelColor by animateColorAsState(
        targetValue = if (active) activeLabelColor else thumbColor.copy(alpha = 0.7f),
        animationSpec = tween(durationMillis = 200),
        label = "zoomLabelColor",
    )
    // The interaction source is remembered across recompositions; with indication null, taps show
    // no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Box(
        modifier = Modifier
            .size(zoomButtonDiameter)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                onClick = {
                    if (!active) {
                        // Tapping the already active level does nothing: no haptic feedback and no
                        // callback.
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                        onClick()
                    }
                },
            )
            .semantics { selected = active },
        contentAlignment = Alignment.Center,
    ) {
        // Only the active label gets the "x" suffix and the larger 12 sp size, so an active 2.0
        // reads "2x". The "tnum" setting keeps digit widths equal.
        val labelText = if (active) "${formatted}x" else formatted
        val style = TextStyle(
            fontSize = if (active) 12.sp else 10.sp,
            fontWeight = FontWeight.SemiBold,
            fontFeatureSettings = "tnum",
        )
        Text(
            text = labelText,
            color = labelColor,
            style = style,
        )
    }
}

/**
 * Overlay that paints the captured snapshot bitmap with a 1.05× over-scan + blur, fading in
 * and out with the snapshot's visibility.
 */
@Composable
fun ZoomSnapshotOverlay(snapshot: ZoomSnapshot?, modifier: Modifier = Modifier) {
    // A null snapshot draws nothing and creates no animation state. A fade-out only plays while a
    // snapshot with isVisible false is still passed in.
    if (snapshot == null) return
    val alpha by animateFloatAsState(
        targetValue = if (snapshot.isVisible) 1f else 0f,
        animationSpec = tween(durationMillis = 200, easing = snapshotFadeEasing),
        label = "zoomSnapshotVisibility",
    )
    // The conversion to ImageBitmap is cached for each bitmap instance rather than repeated on
    // every recomposition.
    val imageBitmap = remember(snapshot.bitmap) { snapshot.bitmap.asImageBitmap() }
    Image(
        bitmap = imageBitmap,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier
            .fillMaxSize()
            .graphicsLayer {
                // Both axes are scaled by the same 1.05 factor, so the bitmap is enlarged evenly
                // beyond the ContentScale.Crop fit.
                scaleX = SNAPSHOT_OVERSCAN_SCALE
                scaleY = SNAPSHOT_OVERSCAN_SCALE
                this.alpha = alpha
            }
            .blur(16.dp),
    )
}

/** Over-scan applied to the snapshot bitmap. */
private const val SNAPSHOT_OVERSCAN_SCALE = 1.05f
