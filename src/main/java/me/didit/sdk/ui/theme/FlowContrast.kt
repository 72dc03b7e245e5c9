package me.didit.sdk.ui.theme

import androidx.compose.ui.graphics.toArgb
import kotlin.math.pow

/**
 * The contrast-resolved themed values the widget paints, in #RRGGBB hex.
 */
data class FlowContrast(
    val background: String,
    val primary: String,
    val button: Button,
    /** The accent as a TEXT color on the LIGHT surfaces. */
    val lightLink: Link,
    /** The accent shaded as a text color on the DARK surfaces. */
    val darkLink: Link,
) {
    companion object {
        /** WCAG AA for normal-size text. */
        const val MIN_RATIO = 4.5

        /** The floor a dark-mode brand button fill must reach against the dark card. */
        private const val DARK_BUTTON_RATIO = 3.0

        /** The most a fill may be shaded before another label is preferred. */
        private const val MAX_FILL_SHIFT: Int = 10

        /** Fallback button labels: white and near-black. */
        private val LABELS = listOf("#FFFFFF", "#1A1A1A")

        /** The light surfaces the link can land on, besides the tenant's own. */
        private val LIGHT_SURFACES = listOf("#FFFFFF", "#F4F7FF")

        /** Every surface the link can land on in dark mode, derived from the palette. */
        private val DARK_SURFACES = FlowColors.dark.let { dark ->
            listOf(
                dark.ground.cssHex(),
                "#111113",
                dark.surface.cssHex(),
                dark.plate.cssHex(),
            )
        }

        private val HEX = Regex("""^#(?:[0-9a-f]{3,4}|[0-9a-f]{6}|[0-9a-f]{8})$""", RegexOption.IGNORE_CASE)

        private val BLACK = Rgb(0, 0, 0)
        private val WHITE = Rgb(255, 255, 255)

        private val DARK_CARD = FlowColors.dark.surface.cssHex()

        fun isHex(value: String?): Boolean = value != null && HEX.matches(value.trim())

        fun of(
            background: String?,
            primaryButton: String?,
            primaryButtonText: String?,
            pillsColors: String?
        ): FlowContrast? {
            // Any null or non-hex argument gives null, so the !! calls below cannot throw on null.
            if (listOf(background, primaryButton, primaryButtonText, pillsColors).any { !isHex(it) }) return null

            val text = primaryButtonText!!
            // Only red, green and blue survive hex(), so the ground is always opaque #RRGGBB.
            val ground = rgb(background!!).hex()
            val pills = flatten(pillsColors!!, ground)

            // The fill is flattened onto the ground; the label is flattened onto the fill.
            val fill = flatten(primaryButton!!, ground)
            val textOn: (String) -> String = { hex ->
                flatten(text, hex)
            }
            // The tenant's label as it renders: flattened onto the fill, uppercase #RRGGBB.
            val readable = textOn(fill)

            val ratio = ratio(readable, fill)
            val button = if (ratio >= MIN_RATIO) {
                Button(fill = fill, label = readable, ratio = ratio)
            } else {
                // Shade the fill for the tenant's label and for each fallback label;
                // keep the tenant's label unless another reads with less shading.
                var option = Option(null, nearestShade(fill) { ratio(textOn(it), it) })
                // Skips the fallback equal to the tenant's label, so no option appears twice. Both
                // fallbacks cannot be skipped, and either one passes once the fill is shaded fully
                // to black or white, so passing is never empty.
                val options = listOf(option) + LABELS.filter { it != readable }.map { label ->
                    Option(label, nearestShade(fill) { ratio(label, it) })
                }
                val passing = options.filter { it.shade.ratio >= MIN_RATIO }
                // Option has no equals, so this checks whether the tenant's option is the first
                // passing one. It is kept only if it passes within MAX_FILL_SHIFT percent;
                // otherwise the least-shifted passing option wins, the tenant's on ties.
                if (passing.first() != option || option.shade.percent > MAX_FILL_SHIFT) {
                    option = passing.sortedBy { it.shade.percent }.first()
                }
                Button(
                    fill = option.shade.hex,
                    label = option.label ?: textOn(option.shade.hex),
                    ratio = option.shade.ratio
                )
            }

            /** The nearest shade of [colour] that reads on every one of [surfaces]. */
            fun link(colour: String, surfaces: List<String>): Link {
                // Scored by the worst ratio across the surfaces, so the link reads on all of them.
                val shade = nearestShade(colour) { hex -> surfaces.minOf { ratio(hex, it) } }
                return Link(shade.hex, shade.ratio)
            }

            // primary is the unshaded flattened fill, which may differ from button.fill.
            return FlowContrast(
                background = ground,
                primary = fill,
                button = button,
                lightLink = link(fill, listOf(ground, pills) + LIGHT_SURFACES),
                darkLink = link(fill, DARK_SURFACES)
            )
        }

        /**
         * A brand button on the dark card: the fill is lightened until it reaches
         * [DARK_BUTTON_RATIO] against the card, and the label is kept when it reads,
         * else white or black.
         */
        fun darkBrandButton(fill: String, label: String): Button {
            val lit = lighten(fill, DARK_BUTTON_RATIO, listOf(DARK_CARD))
            val text = rgb(label).hex()
            val ratio = ratio(text, lit)
            if (ratio >= MIN_RATIO) return Button(fill = lit, label = text, ratio = ratio)
            // Black is taken without checking its ratio.
            val fallback = (if (ratio(WHITE.hex(), lit) >= MIN_RATIO) WHITE else BLACK).hex()
            return Button(fill = lit, label = fallback, ratio = ratio(fallback, lit))
        }

        /** A brand link lightened until it reads on every dark surface. */
        fun darkBrandLink(fill: String): Link {
            val lit = lighten(fill, MIN_RATIO, DARK_SURFACES)
            return Link(lit, DARK_SURFACES.minOf { ratio(lit, it) })
        }

        /** [label] flattened onto [surface] when it reads there, else white or black. */
        fun readableLabel(label: String?, surface: String): String {
            label?.let { flatten(it, surface) }?.takeIf { ratio(it, surface) >= MIN_RATIO }?.let { return it }
            return (if (ratio(WHITE.hex(), surface) >= MIN_RATIO) WHITE else BLACK).hex()
        }

        /** Mixes [fill] toward white, step by step, until it reaches [floor] on every one of [surfaces]. */
        private fun lighten(fill: String, floor: Double, surfaces: List<String>): String {
            val colour = rgb(fill)
            var hex = colour.hex()
            var step = 1
            while (surfaces.minOf { ratio(hex, it) } < floor && step <= 255) {
                // Each step adds 1/255 of the way to white: step 51 is 20%, and step 255 reaches
                // pure white, which ends the loop.
                hex = mix(colour, WHITE, step * 100.0 / 255).hex()
                step++
            }
            return hex
        }

        private fun rgb(hex: String): Rgb {
            val argb = hex.toColorOrNull()!!.toArgb()
            // ushr keeps the alpha byte unsigned, so alpha runs from 0.0 to 1.0. For example, 0x80
            // gives about 0.502.
            return Rgb(argb shr 16 and 0xff, argb shr 8 and 0xff, argb and 0xff, (argb ushr 24) / 255.0)
        }

        /** Moves [colour] [percent] percent of the way toward [target]; the result is opaque. */
        private fun mix(colour: Rgb, target: Rgb, percent: Double): Rgb {
            // Rounds half up and always stays between from and to, so channels stay within 0..255.
            // For example, 0 to 255 at 50% gives 128.
            fun step(from: Int, to: Int): Int = Math.round(from + (to - from) * percent / 100).toInt()
            return Rgb(step(colour.r, target.r), step(colour.g, target.g), step(colour.b, target.b))
        }

        /** Composites a translucent [hex] over [ground]; opaque colours are returned as they are. */
        fun flatten(hex: String, ground: String): String {
            val colour = rgb(hex)
            // Alpha 0.5 lands halfway between ground and colour. The result drops alpha and is
            // opaque.
            return (if (colour.alpha < 1.0) mix(rgb(ground), colour, colour.alpha * 100) else colour).hex()
        }

        /** WCAG relative luminance. */
        private fun luminance(hex: String): Double {
            fun linear(channel: Int): Double {
                val c = channel / 255.0
                return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
            }
            val colour = rgb(hex)
            return linear(colour.r) * 0.2126 + linear(colour.g) * 0.7152 + linear(colour.b) * 0.0722
        }

        fun ratio(foreground: String, background: String): Double {
            val first = luminance(foreground)
            val second = luminance(background)
            // Symmetric in its arguments and ranges from 1 to 21. White on black is 1.05 / 0.05 =
            // 21.
            return (maxOf(first, second) + 0.05) / (minOf(first, second) + 0.05)
        }

        /**
         * The least shift of [colour] toward black or white whose [score] reaches
         * [MIN_RATIO]; if none does, the best-scoring shade tried.
         */
        private fun nearestShade(colour: String, score: (String) -> Double): Shade {
            val base = rgb(colour)
            var best = Shade(colour, 0, score(colour))
            // Percent rises in the outer loop and black is tried before white, so the first
            // passing shade is the smallest shift, favouring darker on ties.
            for (percent in 0..100) {
                for (target in listOf(BLACK, WHITE)) {
                    val hex = mix(base, target, percent.toDouble()).hex()
                    val value = score(hex)
                    if (value >= MIN_RATIO) return Shade(hex, percent, value)
                    if (value > best.ratio) best = Shade(hex, percent, value)
                }
            }
            return best
        }

        private class Option(val label: String?, val shade: Shade)

        /**
         * hex() writes uppercase RGB only, so alpha is always dropped.
         */
        private class Rgb(val r: Int, val g: Int, val b: Int, val alpha: Double = 1.0) {
            fun hex(): String =
                "#" + listOf(r, g, b).joinToString("") { it.toString(16).padStart(2, '0') }.uppercase()
        }

        private class Shade(val hex: String, val percent: Int, val ratio: Double)
    }

    data class Button(
        /** #RRGGBB, the button fill. */
        val fill: String,
        /** #RRGGBB, the label on it — the user's own when that reads. */
        val label: String,
        /** The contrast ratio of the label on the fill. */
        val ratio: Double
    )

    data class Link(
        /** #RRGGBB — the link text, shaded only when the chosen colour cannot read. */
        val color: String,
        /** The worst contrast ratio the colour reaches across the surfaces it can land on. */
        val ratio: Double
    )
}
