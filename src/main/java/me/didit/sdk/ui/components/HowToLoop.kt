package me.didit.sdk.ui.components

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min
import kotlin.math.roundToInt
import me.didit.sdk.R
import me.didit.sdk.features.face.ui.WIDE_LOOP_RATIO
import me.didit.sdk.features.face.ui.LoopingVideoWithPoster
import me.didit.sdk.features.face.ui.wideLoopPicture
import me.didit.sdk.ui.theme.ThemeManager

// The looping instruction preview, shared by the liveness steps.
//
// Theme-adaptive on two axes:
//  - `ThemeManager.isDark` → `first{Light,Dark}` poster / `{light,dark}` clip / the still.
//  - reduced-motion (`ANIMATOR_DURATION_SCALE == 0`) and `LocalInspectionMode` → poster +
//    still, no playback.
//
// Wide figures (`HowTo.isWide`) are capped in width by `atMostWidePictureWidth` and drawn
// through `wideLoopPicture`; the others fill the mat.
private const val CHIP_RATIO = 1.4830508f

private val LOOP_GROUND_LIGHT = Color(0xFFF4F7FF)
private val LOOP_GROUND_DARK = Color(0xFF0F1420)
private val LOOP_BORDER_LIGHT = Color(0xFFE2E8F8)
private val LOOP_BORDER_DARK = Color(0xFF232A3A)

/**
 * The how-to loops: the light and dark clips, the light and dark stills, the optional first
 * frames shown over a starting clip, the clip's aspect [ratio], the figure [height] and whether
 * the figure is [isWide] (capped and drawn through `wideLoopPicture`).
 */
enum class HowTo(
    @RawRes val light: Int,
    @RawRes val dark: Int,
    @DrawableRes val stillLight: Int,
    @DrawableRes val stillDark: Int,
    @DrawableRes val firstLight: Int?,
    @DrawableRes val firstDark: Int?,
    val ratio: Float,
    val height: Dp,
    val isWide: Boolean = false,
) {
    /** Photographing the front of an ID card. */
    ID_PHOTO(
        R.raw.didit_id_photo_light, R.raw.didit_id_photo_dark,
        R.drawable.didit_id_photo_poster_light, R.drawable.didit_id_photo_poster_dark,
        null, null, CHIP_RATIO, 200.dp,
    ),
    /** Turning the card over for the back. */
    ID_FLIP(
        R.raw.didit_id_flip_light, R.raw.didit_id_flip_dark,
        R.drawable.didit_id_flip_poster_light, R.drawable.didit_id_flip_poster_dark,
        null, null, CHIP_RATIO, 200.dp,
    ),
    /** The flash liveness check, a wide figure like the selfie loops. */
    LIVENESS_FLASH(
        R.raw.didit_liveness_flash_light, R.raw.didit_liveness_flash_dark,
        R.drawable.didit_liveness_flash_poster_light, R.drawable.didit_liveness_flash_poster_dark,
        null, null, WIDE_LOOP_RATIO, 220.dp, isWide = true,
    ),
}

// While playing, the themed first frame is the poster; otherwise (or without one) the themed still.
fun HowTo.still(dark: Boolean, playing: Boolean): Int {
    // The poster applies only while playing. A missing themed poster falls through to the themed
    // still, e.g. dark and playing with no firstDark gives stillDark.
    val poster = if (playing) if (dark) firstDark else firstLight else null
    return poster ?: if (dark) stillDark else stillLight
}

/**
 * The looping instruction figure. The mat ground and edge follow [ThemeManager], the light/dark
 * poster + clip swap with it, and the still is shown whenever motion is off: [autoplay] is
 * false, system animations are disabled, or the composable runs in inspection mode. [height]
 * overrides the figure height; by default the [HowTo]'s own height is used.
 */
@Composable
fun HowToLoop(
    howTo: HowTo,
    label: String,
    modifier: Modifier = Modifier,
    autoplay: Boolean = true,
    height: Dp = howTo.height,
) {
    val dark = ThemeManager.isDark
    val animationsDisabled = rememberAnimationsDisabled()
    // The still is shown whenever any of these turns motion off, so previews and reduced-motion
    // users never get playback.
    val playsMotion = (autoplay && !LocalInspectionMode.current) && !animationsDisabled
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .then(if (howTo.isWide) Modifier.atMostWidePictureWidth() else Modifier)
            .clip(shape)
            .background(if (dark) LOOP_GROUND_DARK else LOOP_GROUND_LIGHT)
            .border(1.dp, if (dark) LOOP_BORDER_DARK else LOOP_BORDER_LIGHT, shape)
            .semantics(mergeDescendants = true) {
                // Descendants are merged, so this label is the single description announced for
                // the whole figure.
                contentDescription = label
                role = Role.Image
            },
    ) {
        Box(
            modifier = if (howTo.isWide) {
                Modifier.align(Alignment.Center).wideLoopPicture()
            } else {
                // matchParentSize follows the mat's size without affecting its measurement.
                Modifier.matchParentSize()
            },
        ) {
            LoopingVideoWithPoster(
                if (dark) howTo.dark else howTo.light,
                playsMotion,
                Modifier.align(Alignment.Center).aspectRatio(howTo.ratio),
            ) {
                // No own description, because the merged parent semantics already carry the label.
                Image(
                    painter = painterResource(howTo.still(dark, playsMotion)),
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * Measures the child at exactly `min(maxWidth, maxHeight * 3.2)` wide and centers it in the
 * incoming slot, which keeps the incoming max width when that is bounded.
 */
private fun Modifier.atMostWidePictureWidth(): Modifier = layout { measurable, constraints ->
    var width = (constraints.maxHeight * 3.2f).roundToInt()
    // Without a width bound, the child takes the full height-derived width.
    if (constraints.hasBoundedWidth) {
        width = min(constraints.maxWidth, width)
    }
    // The child gets exactly this width; the slot keeps the incoming max width.
    val placeable = measurable.measure(constraints.copy(minWidth = width, maxWidth = width))
    // For example, with maxHeight 100 the child is 320 wide; with maxWidth 400 the slot stays 400
    // and the child sits 40 in from each side. With unbounded width the slot equals the child, so
    // there is no surplus.
    val slotWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else width
    layout(slotWidth, placeable.height) {
        // Surplus slot width is split evenly on both sides.
        placeable.place((slotWidth - width) / 2, 0)
    }
}

/**
 * Live state of the device-wide OS animation scale. `ContentObserver.onChange` is delivered on
 * the main thread when `Settings.Global.ANIMATOR_DURATION_SCALE` changes; the initial value is
 * read synchronously so the first frame already matches the current setting.
 */
@Composable
internal fun rememberAnimationsDisabled(): Boolean {
    val context = LocalContext.current
    // Keyed on the context, so a new context re-reads the setting instead of keeping a stale
    // value.
    var disabled by remember(context) { mutableStateOf(animationsDisabled(context)) }
    DisposableEffect(context) {
        val resolver = context.contentResolver
        // The main-looper handler delivers onChange on the main thread, where the Compose state
        // write happens.
        val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                disabled = animationsDisabled(context)
            }
        }
        resolver.registerContentObserver(
            Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
            false,
            observer,
        )
        // Re-read after registering, so a change made between the first read and registration is
        // not missed.
        disabled = animationsDisabled(context)
        // Runs on disposal and whenever the context key changes, so at most one observer per
        // composition stays registered.
        onDispose { resolver.unregisterContentObserver(observer) }
    }
    return disabled
}
