/*
 * Renders the UAE PASS sign-in button from prebuilt image resources, and an option block that
 * pairs it with an expandable explainer. UaePassButton resolves a button language from the
 * configured or device locale and tracks press state through an interaction source shared with its
 * clickable modifier. It then passes the language, the dark-theme flag and that state to artwork
 * to pick a drawable. UaePassOption places the button above a toggle row whose local expanded flag
 * shows or hides the explainer text and sets which accessibility action is offered.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.features.idmethods.UaePass
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowDimens
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

private val UAE_PASS_MAX_WIDTH = 330.dp

/** Minimum touch height of the UAE Pass button. */
private val UAE_PASS_MIN_TOUCH = 48.dp

/**
 * Returns the provided UAE Pass button artwork (drawable) for the requested
 * artwork language, theme and state.
 */
@DrawableRes
private fun artwork(language: UaePass.ButtonLanguage, white: Boolean, state: ArtworkState): Int {
    // Picks by language first, then theme, then state; for example AR with white true and PRESSED
    // gives didit_uae_pass_ar_white_pressed. Each when is an expression, so it must be exhaustive,
    // and a new language or state value will not compile until it gets a drawable here.
    return when (language) {
        UaePass.ButtonLanguage.EN -> if (white) when (state) {
            ArtworkState.ACTIVE -> R.drawable.didit_uae_pass_en_white_active
            ArtworkState.PRESSED -> R.drawable.didit_uae_pass_en_white_pressed
            ArtworkState.DISABLED -> R.drawable.didit_uae_pass_en_white_disabled
        } else when (state) {
            ArtworkState.ACTIVE -> R.drawable.didit_uae_pass_en_black_active
            ArtworkState.PRESSED -> R.drawable.didit_uae_pass_en_black_pressed
            ArtworkState.DISABLED -> R.drawable.didit_uae_pass_en_black_disabled
        }
        UaePass.ButtonLanguage.AR -> if (white) when (state) {
            ArtworkState.ACTIVE -> R.drawable.didit_uae_pass_ar_white_active
            ArtworkState.PRESSED -> R.drawable.didit_uae_pass_ar_white_pressed
            ArtworkState.DISABLED -> R.drawable.didit_uae_pass_ar_white_disabled
        } else when (state) {
            ArtworkState.ACTIVE -> R.drawable.didit_uae_pass_ar_black_active
            ArtworkState.PRESSED -> R.drawable.didit_uae_pass_ar_black_pressed
            ArtworkState.DISABLED -> R.drawable.didit_uae_pass_ar_black_disabled
        }
    }
}

/**
 * The "UAE PASS" button — the provided artwork rendered image-only.
 * The language variant follows the configured locale (or the device locale)
 * and the theme follows the SDK theme.
 *
 * Width is capped at 330dp; on narrower screens the button fills the width.
 *
 * @param onClick invoked when the button is tapped.
 * @param disabled shows the disabled artwork and blocks taps.
 */
@Composable
fun UaePassButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    disabled: Boolean = false,
) {
    // Configured locale, else the device locale.
    val locale = DiditSdk.configuration?.languageLocale ?: SupportedLanguage.fromDeviceLocale()
    // The locale is mapped to one of the button languages, which selects both the artwork set and
    // the aspect ratio used for the image below.
    val language = UaePass.buttonLanguage(locale)

    // Remembered so the same source survives recomposition. It is handed to clickable, which emits
    // the press interactions that collectIsPressedAsState turns into the pressed flag.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // Disabled wins over pressed. While disabled, clickable is not enabled, so no press should
    // arrive anyway, and the disabled artwork stays put.
    val state = when {
        disabled -> ArtworkState.DISABLED
        pressed -> ArtworkState.PRESSED
        else -> ArtworkState.ACTIVE
    }

    // widthIn is applied before fillMaxWidth, so the fill is bounded by the cap. On a 400dp-wide
    // parent the button is 330dp; on a 300dp parent it is 300dp.
    val buttonModifier = modifier
        .widthIn(max = UAE_PASS_MAX_WIDTH)     // capped width
        .fillMaxWidth()                        // shrink on narrow screens
        .heightIn(min = UAE_PASS_MIN_TOUCH)    // minimum touch height
        .clickable(
            interactionSource = source,
            indication = null,
            enabled = !disabled,
            role = Role.Button,
            onClick = onClick,
        )

    // If the image turns out shorter than the 48dp minimum height, the Box centres it vertically
    // inside the taller touch area.
    Box(modifier = buttonModifier, contentAlignment = Alignment.Center) {
        // The dark theme selects the white artwork. The image takes the full button width, and
        // aspectRatio derives its height as width divided by the language's ratio, so the artwork
        // keeps its proportions at any width.
        Image(
            painter = painterResource(artwork(language, ThemeManager.isDark, state)),
            contentDescription = stringResource(R.string.didit_idm_uae_pass_sign_in),
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(language.aspectRatio),
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * The UAE Pass button followed by a "what is" toggle that expands or
 * collapses a small inline explainer below it.
 */
@Composable
fun UaePassOption(
    onSelect: () -> Unit,
) {
    // Held with remember only, so the explainer starts collapsed again whenever this option leaves
    // and re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // No disabled flag is passed, so the button here is always tappable and calls onSelect
        // directly.
        UaePassButton(onClick = onSelect)
        // The whole box, at least FlowDimens.touch tall, is the tap target for the toggle, not
        // just the text inside it.
        Box(
            modifier = Modifier
                .heightIn(min = FlowDimens.touch)
                .clickable(role = Role.Button) { expanded = !expanded }
                .semantics {
                    // Only the action that fits the current state is exposed: expand while
                    // collapsed, collapse while expanded. Each handler returns true to report that
                    // the action was handled.
                    if (expanded) {
                        collapse {
                            expanded = false
                            true
                        }
                    } else {
                        expand {
                            expanded = true
                            true
                        }
                    }
                },
            contentAlignment = Alignment.TopCenter,
        ) {
            // The 10dp top padding spaces the label from the button above while keeping it inside
            // the enlarged touch box.
            Text(
                text = stringResource(R.string.didit_idm_uae_pass_what_is),
                modifier = Modifier.padding(top = 10.dp),
                color = FlowColors.current.textSubtle,
                style = FlowType.small,
            )
        }
        // The explainer is composed only while expanded. Its polite live region makes
        // accessibility services announce the text when it appears.
        if (expanded) {
            // The same shape is reused for the background and the border so their rounded corners
            // line up.
            val explainerShape = RoundedCornerShape(12.dp)
            Text(
                text = stringResource(R.string.didit_idm_uae_pass_slogan),
                modifier = Modifier
                    .widthIn(max = 260.dp)
                    .background(FlowColors.current.surface, explainerShape)
                    .border(1.dp, FlowColors.current.line, explainerShape)
                    .padding(horizontal = 12.dp, vertical = 10.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = FlowColors.current.text,
                textAlign = TextAlign.Center,
                style = FlowType.small,
            )
        }
    }
}
