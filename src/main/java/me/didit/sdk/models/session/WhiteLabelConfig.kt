package me.didit.sdk.models.session

import me.didit.sdk.ui.theme.FlowContrast

/**
 * Resolved white-label branding for a session: logotype(s), colors, corner
 * radii, font references and runtime controls. Built from the raw
 * customization with a fallback value for every missing field.
 */
internal data class WhiteLabelConfig(
    // ── Shapes ─────────────────────────────────────────────────────────────
    val borderRadiusButtons: Int,
    val borderRadiusPanel: Int,

    // ── Colors — hex strings, one per role ────────────────────────────────
    val colorBackground: String,
    val colorButtonText1: String,
    val colorButtonText2: String,
    val colorOnBackground: String,
    val colorOnPanel1: String,
    val colorOnPanel2: String,
    val colorPanel: String,
    val colorPanel10: String,
    val colorPrimary: String,
    val colorSecondary: String,
    val colorButton1: String,
    val colorButton2: String,
    val colorPillText: String,

    // ── Fonts ──────────────────────────────────────────────────────────────
    val fontFamily: String,
    val fontUrl: String?,
    val fontWeights: List<String>,

    // ── Identity ───────────────────────────────────────────────────────────
    val isActive: Boolean,
    val logoUrl: String?,
    val logoDarkUrl: String?,
    val favicon: String?,
    val appName: String?,
    val privacyPolicyUrl: String?,

    // ── Runtime controls ───────────────────────────────────────────────────
    val callbackSeconds: Int?,
    val skipWelcomeScreen: Boolean,
    val disableLoginWithDidit: Boolean?,
    val hideProgressBar: Boolean,

    /** UI string overrides. */
    val copyOverrides: Map<String, Map<String, String>>?,

    /** Resolved from the raw `completionDisplayMode` value. */
    val completionDisplayMode: CompletionDisplayMode,

    // ── Decoded snapshot fields ────────────────────────────────────────────
    /** Resolved appearance mode for the session. */
    val appearance: WhiteLabelAppearance = WhiteLabelAppearance.BRAND,
    /** True when at least one of the supplied colors is a valid hex value. */
    val hasBrandColors: Boolean = true,
    /**
     * True when background, button 1 and button text 1 are all valid hex
     * values and on-panel 2 is either absent/empty or a valid hex value.
     */
    val hasGuardColors: Boolean = true,
    /** Valid supplied view-completed pills fill, or null when absent/invalid. */
    val suppliedPillsFill: String? = null,
    /** Valid supplied view-completed pill text, or null when absent/invalid. */
    val suppliedPillText: String? = null,
) {
    /**
     * The fallback literals in from() repeat default() field for field, so a change to one default
     * must be made in both places. The derived flags are the exception: default() sets both to
     * true, while from() computes them from what the customization supplied.
     */
    companion object {
        /**
         * Build a [WhiteLabelConfig] from the raw response, applying safe
         * fallbacks for every missing field. Returns null only if `raw` is
         * null.
         */
        fun from(raw: WhiteLabelCustomizationRaw?): WhiteLabelConfig? {
            // Only a null customization yields null, which leaves the caller to choose default().
            // A customization with every field null still produces a full config built from
            // fallbacks.
            raw ?: return null
            // Only null falls back. A supplied color string that is not valid hex is stored
            // unchanged in its color field, so consumers should check hasBrandColors and
            // hasGuardColors rather than assume every color parses. Both flags and the supplied
            // pill values read the raw fields, never the fallbacks, so they reflect only what the
            // customization sent. In the guard, an empty on-panel 2 counts as absent: "" passes
            // through isNullOrEmpty without being checked as hex. The pills fill comes from
            // on-panel 2, not from a pills-specific field. appName prefers appPublicName and uses
            // appName only when that is null. callbackSeconds and disableLoginWithDidit stay
            // nullable, so "not set" remains distinct from a value. Missing boolean controls
            // become false.
            return WhiteLabelConfig(
                borderRadiusButtons = raw.borderRadiusButtons ?: 12,
                borderRadiusPanel = raw.borderRadiusPanel ?: 10,
                colorBackground = raw.colorBackground ?: "#fefefe",
                colorButtonText1 = raw.colorButtonText1 ?: "#ffffff",
                colorButtonText2 = raw.colorButtonText2 ?: "#1a1a1a",
                colorOnBackground = raw.colorOnBackground ?: "#191919",
                colorOnPanel1 = raw.colorOnPanel1 ?: "#6e6e73",
                colorOnPanel2 = raw.colorOnPanel2 ?: "#f8f8f8",
                colorPanel = raw.colorPanel ?: "#2667ff",
                colorPanel10 = raw.colorPanel10 ?: "#191919",
                colorPrimary = raw.colorPrimary ?: "#1a1a1a",
                colorSecondary = raw.colorSecondary ?: "#9da1a1",
                colorButton1 = raw.colorButton1 ?: "#2667ff",
                colorButton2 = raw.colorButton2 ?: "#f8f8f8",
                colorPillText = raw.colorPillText ?: "#111827",
                fontFamily = raw.fontFamily ?: "Inter",
                fontUrl = raw.fontUrl,
                fontWeights = raw.fontWeights ?: emptyList(),
                isActive = raw.isActive ?: false,
                logoUrl = raw.logoRectangular,
                logoDarkUrl = raw.logoRectangularDark,
                favicon = raw.favicon,
                appName = raw.appPublicName ?: raw.appName,
                privacyPolicyUrl = raw.privacyPolicyUrl,
                callbackSeconds = raw.callbackSeconds,
                skipWelcomeScreen = raw.skipWelcomeScreen ?: false,
                disableLoginWithDidit = raw.disableLoginWithDidit,
                hideProgressBar = raw.hideProgressBar ?: false,
                copyOverrides = raw.copyOverrides,
                completionDisplayMode = CompletionDisplayMode.from(raw.completionDisplayMode),
                appearance = WhiteLabelAppearance.from(raw.appearance),
                hasBrandColors = listOf(
                    raw.colorBackground, raw.colorButtonText1, raw.colorButtonText2,
                    raw.colorOnBackground, raw.colorOnPanel1, raw.colorOnPanel2,
                    raw.colorPanel, raw.colorPanel10, raw.colorPrimary,
                    raw.colorSecondary, raw.colorButton1, raw.colorButton2,
                    raw.colorPillText,
                ).any { FlowContrast.isHex(it) },
                hasGuardColors = listOf(
                    raw.colorBackground, raw.colorButton1, raw.colorButtonText1,
                ).all { FlowContrast.isHex(it) } &&
                    (raw.colorOnPanel2.isNullOrEmpty() || FlowContrast.isHex(raw.colorOnPanel2)),
                suppliedPillsFill = raw.colorOnPanel2?.takeIf { FlowContrast.isHex(it) },
                suppliedPillText = raw.colorPillText?.takeIf { FlowContrast.isHex(it) },
            )
        }

        /**
         * Default config used when no customization is available. Renders the
         * standard theme.
         */
        fun default(): WhiteLabelConfig = WhiteLabelConfig(
            borderRadiusButtons = 12,
            borderRadiusPanel = 10,
            colorBackground = "#fefefe",
            colorButtonText1 = "#ffffff",
            colorButtonText2 = "#1a1a1a",
            colorOnBackground = "#191919",
            colorOnPanel1 = "#6e6e73",
            colorOnPanel2 = "#f8f8f8",
            colorPanel = "#2667ff",
            colorPanel10 = "#191919",
            colorPrimary = "#1a1a1a",
            colorSecondary = "#9da1a1",
            colorButton1 = "#2667ff",
            colorButton2 = "#f8f8f8",
            colorPillText = "#111827",
            fontFamily = "Inter",
            fontUrl = null,
            fontWeights = emptyList(),
            isActive = false,
            logoUrl = null,
            logoDarkUrl = null,
            favicon = null,
            appName = null,
            privacyPolicyUrl = null,
            callbackSeconds = null,
            skipWelcomeScreen = false,
            disableLoginWithDidit = null,
            hideProgressBar = false,
            copyOverrides = null,
            completionDisplayMode = CompletionDisplayMode.DECISION,
            appearance = WhiteLabelAppearance.BRAND,
            hasBrandColors = true,
            hasGuardColors = true,
            suppliedPillsFill = null,
            suppliedPillText = null,
        )
    }
}
