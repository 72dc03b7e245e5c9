package me.didit.sdk.ui.theme

import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.ColorUtils
import me.didit.sdk.models.session.WhiteLabelAppearance
import me.didit.sdk.models.session.WhiteLabelConfig

/**
 * Process-wide theme state. The palette and shape tokens are published
 * here as Compose state and read at every draw, not cached at
 * construction.
 *
 * Contrast guarding is delegated to [FlowContrast].
 */
object ThemeManager {

    /** Whether a brand palette is in effect. */
    var isBranded: Boolean by mutableStateOf(false)
        private set

    /**
     * This is set for any non-null config, even one without brand colours, while isBranded needs
     * them.
     */
    var isCustomized: Boolean by mutableStateOf(false)
        private set

    var palette: Palette by mutableStateOf(Palette.diditLight)
        private set

    var contrast: FlowContrast? by mutableStateOf(null)
        private set

    private var brand: Palette? = null
    private var darkButton: FlowContrast.Button? = null
    private var darkLink: Color? = null
    private var sparseLinks: FlowContrast? = null
    private var suppliedWelcomePanel: WelcomePanel? = null
    /**
     * appearance and the private fields above are not Compose state; their changes reach the UI
     * only through state written afterwards, such as palette in paint().
     */
    private var appearance: WhiteLabelAppearance = WhiteLabelAppearance.BRAND

    /** Whether the dark-look recolouring is currently active. */
    var isDarkLook: Boolean by mutableStateOf(false)
        private set

    /** The device scheme as last reported by [followDevice]. */
    var deviceDark: Boolean by mutableStateOf(false)
        private set

    var radiusButton: Dp by mutableStateOf(DiditDimensions.radiusButton)
        private set

    var radiusPanel: Dp by mutableStateOf(DiditDimensions.radiusPanel)
        private set

    var appName: String? by mutableStateOf(null)
        private set

    var logoUrl: String? by mutableStateOf(null)
        private set

    var logoDarkUrl: String? by mutableStateOf(null)
        private set

    var privacyPolicyUrl: String? by mutableStateOf(null)
        private set

    var skipWelcomeScreen: Boolean by mutableStateOf(false)
        private set

    var hideProgressBar: Boolean by mutableStateOf(false)
        private set

    var fontFamily: String by mutableStateOf("Inter")
        private set

    /** The welcome panel's colour hierarchy. */
    data class WelcomePanel(val fill: Color, val label: Color, val link: Color)

    // ─── Colour roles ───

    val background: Color get() = palette.background
    val onBackground: Color get() = palette.onBackground
    val primary: Color get() = palette.primary
    val secondary: Color get() = palette.secondary
    val button1: Color get() = palette.button1
    val button2: Color get() = palette.button2
    val buttonText1: Color get() = palette.buttonText1
    val buttonText2: Color get() = palette.buttonText2
    val panel: Color get() = palette.panel
    val panel10: Color get() = palette.panel10
    val onPanel1: Color get() = palette.onPanel1
    val onPanel2: Color get() = palette.onPanel2
    val pillText: Color get() = palette.pillText

    /** Didit primary text colour. */
    val surface1: Color get() = onPanel1

    /** Didit secondary / icon colour. */
    val surface2: Color get() = onPanel2

    /** [primary] and [secondary] under the text-role names some screens use. */
    val textPrimary: Color get() = primary
    val textSecondary: Color get() = secondary
    val secondaryText: Color get() = secondary

    /** [surface1] at 70% opacity, for quiet notes. */
    val surface1_0d7: Color get() = surface1.copy(alpha = 0.7f)

    /** Dimmed text for placeholders. */
    val placeholder: Color get() = pillText.copy(alpha = 0.5f)

    /** The supplied welcome panel colours (fill, label, link), used only
     * for a branded dark ground outside the dark look; `null` otherwise. */
    val welcomePanel: WelcomePanel?
        get() = suppliedWelcomePanel?.takeIf { isBranded && isDark && !isDarkLook }

    /** The accent text colour: a fixed blue in Didit dark, the precomputed
     * dark link in the dark look, otherwise the guarded light link, falling
     * back to the button fill. */
    val accentText: Color
        get() = when {
            isDiditDark -> Color(0xFF_4D_8B_FF)
            isDarkLook -> darkLink ?: button1
            else -> contrast?.lightLink?.color?.toColor() ?: button1
        }

    /** Links of an unguarded brand: the link for the current ground,
     * falling back to [accentText] in the dark look or when there is none. */
    val shellAccent: Color
        get() {
            // This is null when guard colours were supplied or in the dark look; both cases fall
            // back to accentText.
            val sparse = sparseLinks?.takeUnless { isDarkLook } ?: return accentText
            return (if (isDark) sparse.darkLink else sparse.lightLink).color.toColor()
        }

    /** Hairline: a dark gray in Didit dark, the flow field line in dark
     * look, gray 200 otherwise. */
    val line: Color
        get() = when {
            isDiditDark -> Color(0xFF_1F_1F_23)
            isDarkLook -> FlowColors.dark.fieldLine
            else -> DiditColors.gray200
        }

    /** Bottom-sheet drag grabber: a surface-1 wash on Didit dark, a pale
     * gray otherwise. */
    val sheetGrabber: Color
        get() = if (isDiditDark) surface1.copy(alpha = 0.4f) else Color(0xFF_CF_CF_CF)

    /** Whether the effective background is dark (luminance below 0.179). */
    val isDark: Boolean get() = ColorUtils.calculateLuminance(background.toArgb()) < 0.179

    /**
     * This holds only without a brand, and isDarkLook needs a brand, so the two are never true
     * together and the when order in accentText and line does not matter between them.
     */
    val isDiditDark: Boolean get() = deviceDark && !isBranded

    /** Footer rule: surface 2, faded on light grounds. */
    val footerSeparator: Color get() = surface2.copy(alpha = if (isDark) 1.0f else 0.2f)

    /** The logo to render: the flavour matching the scheme, falling back
     * to the other variant. */
    val displayLogoUrl: String?
        get() = if (isDark) logoDarkUrl ?: logoUrl else logoUrl ?: logoDarkUrl

    /** Camera problem colours (foreground, tint) for the current ground. */
    val cameraProblemColors: Pair<Color, Color>
        get() = if (isDark) {
            Color(0xFF_FF_B3_5C) to Color(0xFF_FF_74_26).copy(alpha = 0.14f)
        } else {
            Color(0xFF_9A_52_00) to Color(0xFF_FF_F1_DE)
        }

    // ─── White-label application ───

    /** Apply a white-label config for this flow; `null` resets to the
     * defaults. */
    internal fun applyWhiteLabel(config: WhiteLabelConfig?) {
        if (config == null) {
            reset()
            return
        }
        appearance = config.appearance
        // guardedBrand sets these fields only when the config has brand colours, so they are
        // cleared first; otherwise a previous flow's links or welcome panel would outlive a config
        // without brand colours.
        contrast = null
        darkButton = null
        darkLink = null
        sparseLinks = null
        suppliedWelcomePanel = null
        // The brand has to be stored before paint() runs, since paint() picks the dark look or
        // brand palette only when brand is non-null.
        brand = if (config.hasBrandColors) guardedBrand(config) else null
        isBranded = brand != null
        isCustomized = true
        paint()

        // These are taken from the config as plain numbers in dp; for example, 12 gives 12.dp.
        radiusButton = config.borderRadiusButtons.dp
        radiusPanel = config.borderRadiusPanel.dp
        appName = config.appName
        logoUrl = config.logoUrl
        logoDarkUrl = config.logoDarkUrl
        privacyPolicyUrl = config.privacyPolicyUrl
        skipWelcomeScreen = config.skipWelcomeScreen
        hideProgressBar = config.hideProgressBar
        fontFamily = config.fontFamily
        DiditTypography.setBrandFontFamily(BrandFont.family(config))
    }

    /** Build the brand palette from the config, guard its button against
     * the screen and precompute the dark-look button, link and welcome
     * panel. Unsupplied roles keep Didit's. */
    private fun guardedBrand(config: WhiteLabelConfig): Palette {
        var background = config.colorBackground.toColor(DiditColors.background)
        // The screen is always opaque.
        if (background.alpha < 1.0f) {
            // Only alpha changes; a half-transparent brand background keeps its RGB and becomes
            // solid, so the later flatten calls have an opaque base.
            background = background.copy(alpha = 1.0f)
        }
        val base = Palette(
            background = background,
            onBackground = config.colorOnBackground.toColor(DiditColors.onBackground),
            primary = config.colorPrimary.toColor(DiditColors.primary),
            secondary = config.colorSecondary.toColor(DiditColors.secondary),
            button1 = config.colorButton1.toColor(DiditColors.button1),
            button2 = config.colorButton2.toColor(DiditColors.button2),
            buttonText1 = config.colorButtonText1.toColor(DiditColors.buttonText1),
            buttonText2 = config.colorButtonText2.toColor(DiditColors.buttonText2),
            panel = config.colorPanel.toColor(DiditColors.panel),
            panel10 = config.colorPanel10.toColor(DiditColors.panel10),
            onPanel1 = config.colorOnPanel1.toColor(DiditColors.onPanel1),
            onPanel2 = config.colorOnPanel2.toColor(DiditColors.onPanel2),
            pillText = config.colorPillText.toColor(DiditColors.pillText),
        )
        val screen = base.background.cssHex()
        val guard = FlowContrast.of(
            background = screen,
            primaryButton = base.button1.cssHex(),
            primaryButtonText = base.buttonText1.cssHex(),
            pillsColors = base.onPanel2.cssHex(),
        )
        // With guard colours the button roles are guarded; otherwise only
        // the links are taken from the contrast result.
        contrast = if (config.hasGuardColors) guard else null
        // Exactly one of contrast and sparseLinks holds the guard result, never both, so
        // shellAccent falls back to accentText whenever the button roles are guarded.
        sparseLinks = if (config.hasGuardColors) null else guard
        val button = contrast?.let {
            base.copy(
                button1 = it.button.fill.toColor(),
                buttonText1 = it.button.label.toColor(),
            )
        } ?: base
        // Both button colours are flattened onto the opaque screen, so the dark-look button and
        // link are derived from what the light ground actually shows.
        val flatFill = FlowContrast.flatten(button.button1.cssHex(), screen)
        val flatLabel = FlowContrast.flatten(button.buttonText1.cssHex(), screen)
        val suppliedPillsFill = config.suppliedPillsFill
        if (suppliedPillsFill != null) {
            val fill = FlowContrast.flatten(suppliedPillsFill, screen)
            val label = FlowContrast.readableLabel(config.suppliedPillText, fill)
            // The link rides the brand button fill whenever that already
            // reads on the supplied fill, otherwise the label.
            val guarded = FlowContrast.flatten(base.button1.cssHex(), screen)
            // The fill serves as the link only at a ratio of 4.5 or more against the panel fill;
            // at a lower ratio the readable label is used.
            val accent = if (FlowContrast.ratio(guarded, fill) >= 4.5) {
                guarded
            } else {
                label
            }
            suppliedWelcomePanel = WelcomePanel(
                fill.toColor(),
                label.toColor(),
                accent.toColor(),
            )
        } else {
            suppliedWelcomePanel = null
        }
        // These are computed once per config here; darkLook and accentText only read them, so a
        // device scheme flip needs no recomputation.
        darkButton = FlowContrast.darkBrandButton(flatFill, flatLabel)
        darkLink = FlowContrast.darkBrandLink(flatFill).color.toColor()
        return button
    }

    /** (Re)choose the effective palette from appearance × device scheme. */
    private fun paint() {
        val current = brand
        // && binds tighter than ||, so the dark look needs a brand and either DARK or MATCH_DEVICE
        // on a dark device; BRAND never gets it.
        val look = current != null && (appearance == WhiteLabelAppearance.DARK ||
            appearance == WhiteLabelAppearance.MATCH_DEVICE && deviceDark)
        isDarkLook = look
        palette = when {
            current == null -> diditPalette()
            look -> darkLook(current)
            else -> current
        }
    }

    /** Reset to the default palette and sizes. */
    fun reset() {
        isBranded = false
        isCustomized = false
        brand = null
        appearance = WhiteLabelAppearance.BRAND
        contrast = null
        darkButton = null
        darkLink = null
        sparseLinks = null
        suppliedWelcomePanel = null
        // Brand and appearance are cleared first, so paint() goes back to the Didit palette that
        // follows the device.
        paint()
        radiusButton = DiditDimensions.radiusButton
        radiusPanel = DiditDimensions.radiusPanel
        appName = null
        logoUrl = null
        logoDarkUrl = null
        privacyPolicyUrl = null
        skipWelcomeScreen = false
        hideProgressBar = false
        fontFamily = "Inter"
        DiditTypography.setBrandFontFamily(null)
    }

    /** Follow the device colour scheme so Didit's defaults flip with it. */
    fun followDevice(dark: Boolean) {
        // An unchanged scheme returns early, so no state is rewritten and the palette is not
        // rebuilt.
        if (dark == deviceDark) return
        deviceDark = dark
        paint()
    }

    /** Convenience for call sites holding a [Configuration]. */
    fun followDevice(configuration: Configuration) {
        // Only the night bits of uiMode count; UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED both
        // count as light.
        followDevice((configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES)
    }

    private fun diditPalette(): Palette =
        if (deviceDark) Palette.diditDark else Palette.diditLight

    /** The palette recoloured to the dark flow look; the panel keeps the
     * brand's. */
    private fun darkLook(brand: Palette): Palette {
        val dark = FlowColors.dark
        // The precomputed dark-ground button, or the brand's own when none.
        val button1 = darkButton?.fill?.toColor() ?: brand.button1
        val buttonText1 = darkButton?.label?.toColor() ?: brand.buttonText1
        return brand.copy(
            background = dark.ground,
            onBackground = dark.text,
            primary = dark.heading,
            secondary = dark.textSubtle,
            button1 = button1,
            button2 = dark.surface,
            buttonText1 = buttonText1,
            buttonText2 = dark.heading,
            panel10 = dark.heading,
            onPanel1 = dark.textSubtle,
            onPanel2 = dark.surface2,
            pillText = dark.heading,
        )
    }
}
