package me.didit.sdk.ui.components

import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.toBitmap
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.request.ImageRequest
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

private const val LOGO_VIEWPORT_WIDTH = 71f

private const val LOGO_VIEWPORT_HEIGHT = 24f

/** Outline of the ring mark in the 71×24 logo viewport. */
private const val DIDIT_RING_PATH = "M9.97 24a9.14 9.14 0 0 1-9.13-9.14V9.14C.84 4.1 4.94 0 9.97 0s9.13 4.1 9.13 9.14v5.72A9.1 9.1 0 0 1 9.97 24m0-21.84A7 7 0 0 0 3 9.14v5.72a6.98 6.98 0 0 0 13.94.01V9.14a7 7 0 0 0-6.97-6.98"

// Sweep-gradient stops for the ring mark.
private val diditRingGradient: Array<Pair<Float, Color>> = arrayOf(
    0.000f to Color(0xFF_34_58_D0),
    0.214f to Color(0xFF_53_4F_CD),
    0.250f to Color(0xFF_5A_6B_D7),
    0.385f to Color(0xFF_74_D4_FF),
    0.547f to Color(0xFF_A9_F1_FF),
    0.715f to Color(0xFF_00_7A_E8),
    0.786f to Color(0xFF_2F_5A_D1),
    0.964f to Color(0xFF_2F_5A_D1),
    1.000f to Color(0xFF_34_58_D0),
)

/**
 * Logo from [ThemeManager.displayLogoUrl], falling back to the bundled Didit logo
 * when none is set or it fails to load.
 */
@Composable
fun AppLogo(
    modifier: Modifier = Modifier,
    height: Dp = DiditDimensions.logoHeightLarge,
    colored: Boolean = false,
) {
    val logoUrl = ThemeManager.displayLogoUrl
    val onLogo = ThemeManager.surface1
    if (logoUrl != null) {
        val context = LocalContext.current
        // Only a logo without a variant for the current scheme is checked for contrast.
        val incontrovertible = if (ThemeManager.isDark) ThemeManager.logoDarkUrl == null else ThemeManager.logoUrl == null
        val background = ThemeManager.background
        // Remembered so the request isn't rebuilt on every recomposition.
        val request = remember(context, logoUrl) {
            // Software bitmaps, so the contrast check can read pixels.
            ImageRequest.Builder(context).data(logoUrl).allowHardware(false).build()
        }
        val loader = LogoImageLoader.get(context)
        SubcomposeAsyncImage(
            model = request,
            contentDescription = "Logo",
            imageLoader = loader,
            modifier = modifier.height(height),
            loading = {},
            success = { state ->
                // Tint the logo when it lacks contrast against the background.
                val readsOnIt = remember(state.result.drawable, background, incontrovertible) {
                    // A logo configured for the current scheme is shown untinted without reading
                    // its pixels.
                    !incontrovertible || logoReadsOn(state.result.drawable, background)
                }
                SubcomposeAsyncImageContent(
                    colorFilter = if (readsOnIt) null else ColorFilter.tint(onLogo),
                )
            },
            error = {
                LogoFallback(height, colored, onLogo)
            },
            contentScale = ContentScale.Fit,
        )
    } else {
        LogoFallback(height, colored, onLogo, modifier)
    }
}

/**
 * Bundled Didit logo: the colored ring mark with wordmark when [colored],
 * otherwise the logo tinted with [onLogo].
 */
@Composable
private fun LogoFallback(
    height: Dp,
    colored: Boolean,
    onLogo: Color,
    modifier: Modifier = Modifier,
) {
    // Only the colored variant draws the ring with its gradient; the other is a single tint.
    if (colored) DiditColoredLogo(modifier, height) else DiditLogoFallback(height, onLogo, modifier)
}

/** Whether [logo] is legible over [background]; true when its pixels can't be read. */
fun logoReadsOn(logo: Drawable, background: Color): Boolean = runCatching {
    // Any exception in this block makes the result true through getOrDefault.
    val pixels = logo.toBitmap()

    // The most opaque pixel stands for the logo's ink.
    var ink: Int? = null
    var inkAlpha = 0
    // A fully opaque bitmap is not checked.
    var partial = false
    for (y in 0 until pixels.height) {
        for (x in 0 until pixels.width) {
            val color = pixels.getPixel(x, y)
            val alpha = color ushr 24
            // `ushr` yields the alpha as 0..255; `shr` would make alphas of 0x80 and above
            // negative.
            if (alpha < 0xFF) partial = true
            // The strict comparison keeps the first pixel in scan order among equally opaque ones.
            if (alpha > inkAlpha) {
                ink = color
                inkAlpha = alpha
            }
        }
    }
    // No pixel with alpha above zero means a fully transparent image, which counts as legible.
    val logoInk = ink ?: return@runCatching true
    if (!partial) return@runCatching true

    // Only a single-colored logo is judged by contrast: every visible pixel's
    // channels, premultiplied by its own alpha, must match the ink's within rounding.
    val uniform = pixels.run {
        (0 until height).all { y ->
            (0 until width).all {
                val px = getPixel(it, y)
                val a = px ushr 24
                // Opaque pixels must match the ink exactly; translucent ones may differ by 1 from
                // rounding. For example, channels 200 and 201 at alpha 128 give 100 and 101.
                val eps = if (a == 0xFF) 0 else 1
                // Shifts 0, 8 and 16 pick blue, green and red; alpha is compared separately
                // through the premultiplication.
                a == 0 || (0..16 step 8).all { s ->
                    val e = (((logoInk ushr s) and 0xFF) * a + 127) / 255
                    val p = (((px ushr s) and 0xFF) * a + 127) / 255
                    abs(e - p) <= eps
                }
            }
        }
    }
    if (!uniform) return@runCatching true

    val bg = background.toArgb()
    // The ink may be translucent, so its luminance is taken after compositing it over the opaque
    // background.
    val inkLuminance = ColorUtils.calculateLuminance(ColorUtils.compositeColors(logoInk, bg))
    val bgLuminance = ColorUtils.calculateLuminance(bg)
    // WCAG contrast ratio. For example, black on white gives (1 + 0.05) / (0 + 0.05) = 21.
    val contrast = (max(inkLuminance, bgLuminance) + 0.05) /
        (min(inkLuminance, bgLuminance) + 0.05)
    contrast >= MIN_LOGO_CONTRAST
}.getOrDefault(true)

/** Minimum contrast ratio for the logo (WCAG's 3:1 for non-text elements). */
private const val MIN_LOGO_CONTRAST = 3.0

/**
 * Didit's colored logo: the ring mark drawn with a sweep gradient under the
 * wordmark tinted with the theme's primary color.
 */
@Composable
fun DiditColoredLogo(modifier: Modifier = Modifier, height: Dp = DiditDimensions.logoHeightLarge) {
    Box(
        modifier = modifier.height(height).aspectRatio(LOGO_VIEWPORT_WIDTH / LOGO_VIEWPORT_HEIGHT),
        contentAlignment = Alignment.TopStart,
    ) {
        val path: Path = remember {
            PathParser().parsePathString(DIDIT_RING_PATH)
                .toPath()
                .apply { fillType = PathFillType.EvenOdd }
        }
        Spacer(
            Modifier.matchParentSize()
                .drawCachedImage {
                    // Scale the logo viewport to the drawn size.
                    val scaleX = size.width / LOGO_VIEWPORT_WIDTH
                    val scaleY = size.height / LOGO_VIEWPORT_HEIGHT
                    // Scaling about the origin maps viewport (0,0) to the box's top-left corner,
                    // matching TopStart.
                    val focus = Offset.Zero

                    val composite = drawContext
                    val paintBounds = composite.size
                    // The scale is undone in finally, so later drawing in this cache isn't scaled,
                    // even if drawPath throws.
                    composite.canvas.save()
                    try {
                        composite.transform.scale(scaleX, scaleY, focus)
                        // (9.97, 12) is the centre of the ring's outline, so the sweep turns
                        // around the ring itself.
                        drawPath(path, brush = Brush.sweepGradient(*diditRingGradient, center = Offset(9.97f, 12f)))
                    } finally {
                        composite.canvas.restore()
                        composite.size = paintBounds
                    }
                },
        )

        // Drawn after the Spacer, the wordmark lies over the ring and fills the same bounds.
        Image(
            painter = painterResource(R.drawable.didit_wordmark),
            contentDescription = "Didit",
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(ThemeManager.primary),
        )
    }
}

/** Bundled Didit logo tinted with [onLogo]. */
@Composable
private fun DiditLogoFallback(height: Dp, onLogo: Color, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.didit_logo),
        contentDescription = "Didit",
        modifier = modifier.height(height),
        contentScale = ContentScale.FillHeight,
        colorFilter = ColorFilter.tint(onLogo),
    )
}

/**
 * Always the uncolored logo at the small height.
 */
@Composable
fun AppLogoSmall(modifier: Modifier = Modifier) = AppLogo(modifier, height = DiditDimensions.logoHeightSmall)
