/*
 * Shows a full-screen black gate with a centred, scrollable card that explains why the camera
 * can't be used, with a back button pinned over it. The CameraCard state picks the title and
 * description through exhaustive when-expressions. ACCESS_NEEDED adds an open-settings button, the
 * other states add a copy-link button only when a link exists, and every state ends with a
 * try-again button. The caller owns all recovery through the three callbacks; the only work the
 * screen does itself is copying the link to the clipboard.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.features.bank.ui.boardText
import me.didit.sdk.features.sandbox.ui.SandboxBanner
import me.didit.sdk.ui.theme.CameraSystemBarOverride
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * States of the camera card.
 */
public enum class CameraCard {
    /**
     * Selects the access title and description, and the open-settings button instead of copy-link.
     */
    ACCESS_NEEDED,
    /**
     * Selects the no-device text; together with stillNoCamera it also adds the still-missing hint.
     */
    NO_CAMERA,
    /**
     * Selects the busy text and, like NO_CAMERA, can show the copy-link button.
     */
    BUSY,
}

/**
 * The camera-gate card, rendered on a black surface when the screen can't
 * use the camera (busy / no device / access not allowed).
 */

private val BUTTON_HEIGHT = 48.dp

/**
 * The callbacks are only invoked, never acted on here. The default link is evaluated on each call
 * that omits it. Passing null explicitly hides the copy button. stillNoCamera has no effect
 * outside NO_CAMERA.
 */
@Composable
fun CameraCardScreen(
    card: CameraCard,
    onRetry: () -> Unit,
    onOpenSettings: () -> Unit,
    onBack: () -> Unit,
    stillNoCamera: Boolean = false,
    /** The verification URL behind the link row; null hides the row. */
    link: String? = ApiConfig.sessionPageUrl(),
) {
    val clipboard = LocalClipboardManager.current
    // Keyed on card, so a change such as BUSY to NO_CAMERA resets the label to "copy link". A
    // recomposition with the same card keeps the copied label.
    var linkCopied by remember(card) { mutableStateOf(false) }
    // The outer card corners are 2.5x the panel radius, while the retry button uses 1.5x, so the
    // button corners sit tighter than the card's.
    val cardShape = RoundedCornerShape(ThemeManager.radiusPanel * 2.5f)
    // A single centred style shared by the secondary and primary buttons keeps their labels
    // identical in size and weight.
    val buttonText = boardText(17.sp, 20.74.sp, (-0.84).sp, FontWeight.Medium).copy(
        textAlign = TextAlign.Center
    )
    // A minimum rather than a fixed height, so a large font scale can grow a button past 48dp
    // instead of clipping its label.
    val buttonModifier = Modifier.heightIn(min = BUTTON_HEIGHT)
    // Shared by the description and the still-missing hint; the hint only adds Medium weight on
    // top of it.
    val bodyText = boardText(14.875.sp, 21.25.sp, (-0.3).sp)

    // The card floats on black; the system bars go dark too.
    CameraSystemBarOverride(true)

    // maxHeight from the constraints feeds the inner column's minimum height. Short content is
    // therefore centred vertically in the full screen, and tall content simply scrolls.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            // Taps on the card's transparent margins must not fall through
            // to the screen behind it.
            .blockTouchesBehind()
    ) {
        // Insets are padded on the scroll container, not on the root.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .heightIn(min = maxHeight)
                .systemBarsPadding()
                .padding(horizontal = DiditDimensions.spacingLG, vertical = 56.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Capped at 448dp wide and filling narrower screens. The clip comes before the
            // background so the fill is rounded, and the border reuses the same shape with a faint
            // white or black edge depending on the theme.
            Column(
                modifier = Modifier
                    .widthIn(max = 448.dp)
                    .fillMaxWidth()
                    .clip(cardShape)
                    .background(ThemeManager.background)
                    .border(
                        1.dp,
                        if (ThemeManager.isDark) Color.White.copy(alpha = 0.1f)
                        else Color.Black.copy(alpha = 0.06f),
                        cardShape
                    )
                    .padding(DiditDimensions.spacingXXL),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Camera icon badge (decorative).
                Icon(
                    painter = painterResource(R.drawable.didit_ic_camera),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = ThemeManager.primary,
                )

                // Title and description are grouped with the smaller MD spacing, so they read as
                // one block inside the card's wider XL spacing.
                Column(
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The heading semantics let screen-reader users jump straight to the title.
                    // The when has no else branch, so adding a CameraCard value fails to compile
                    // until it has a title here.
                    Text(
                        stringResource(
                            when (card) {
                                CameraCard.NO_CAMERA -> R.string.didit_camera_no_device_title
                                CameraCard.BUSY -> R.string.didit_camera_busy_title
                                CameraCard.ACCESS_NEEDED -> R.string.didit_face_camera_access_title
                            }
                        ),
                        color = ThemeManager.primary,
                        textAlign = TextAlign.Center,
                        style = boardText(20.sp, 26.sp, (-0.6).sp, FontWeight.SemiBold),
                        modifier = Modifier.semantics { heading() },
                    )
                    // Uses the same exhaustive mapping as the title, so every state needs its own
                    // description too.
                    Text(
                        stringResource(
                            when (card) {
                                CameraCard.NO_CAMERA -> R.string.didit_camera_no_device_description
                                CameraCard.BUSY -> R.string.didit_camera_busy_description
                                CameraCard.ACCESS_NEEDED -> R.string.didit_face_camera_access_description
                            }
                        ),
                        color = ThemeManager.surface1,
                        textAlign = TextAlign.Center,
                        style = bodyText,
                    )
                }

                // Extra hint when a re-check still found no camera.
                if (card == CameraCard.NO_CAMERA && stillNoCamera) {
                    // Appears only for NO_CAMERA with stillNoCamera set, so a retry that finds
                    // nothing visibly changes the card.
                    Text(
                        stringResource(R.string.didit_camera_no_device_still_missing),
                        color = ThemeManager.surface1,
                        textAlign = TextAlign.Center,
                        style = bodyText.copy(fontWeight = FontWeight.Medium),
                        // A polite live region announces the change without
                        // interrupting the screen reader.
                        modifier = Modifier.semantics {
                            liveRegion = LiveRegionMode.Polite
                        },
                    )
                }

                // ACCESS_NEEDED offers the settings fix; otherwise a
                // copy-link button is shown when a link exists.
                Column(
                    modifier = Modifier.padding(top = DiditDimensions.spacingSM),
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // With if/else-if, ACCESS_NEEDED never shows copy-link even when a link is
                    // present.
                    if (card == CameraCard.ACCESS_NEEDED) {
                        SecondaryButton(
                            stringResource(R.string.didit_open_settings),
                            onOpenSettings,
                            modifier = buttonModifier,
                            textStyle = buttonText,
                        )
                    } else if (link != null) {
                        SecondaryButton(
                            stringResource(
                                if (linkCopied) R.string.didit_camera_link_copied
                                else R.string.didit_camera_copy_link
                            ),
                            {
                                // Smart-casts to non-null because link is a val parameter checked
                                // by the enclosing branch.
                                clipboard.setText(AnnotatedString(link))
                                // Flipping the flag swaps the label to "copied". The button's
                                // polite live region then announces the new text.
                                linkCopied = true
                            },
                            modifier = buttonModifier
                                .semantics { liveRegion = LiveRegionMode.Polite },
                            textStyle = buttonText,
                        )
                    }
                    // Always shown and always last, so every state has a way to retry regardless
                    // of the buttons above it.
                    PrimaryButton(
                        stringResource(R.string.didit_common_try_again),
                        onRetry,
                        modifier = buttonModifier,
                        style = buttonText,
                        shape = RoundedCornerShape(ThemeManager.radiusPanel * 1.5f),
                    )
                }
            }
        }

        // Back button pinned to the top, below the sandbox banner.
        Column(
            modifier = Modifier.statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Forced dark so the banner matches the black gate instead of following the app theme.
            SandboxBanner(forceDark = true)
            // This column is drawn after the scroll column, so the back button stays on top while
            // the card scrolls beneath it. The translucent circle keeps the white arrow visible
            // over the card.
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .padding(
                        start = DiditDimensions.spacingLG,
                        top = DiditDimensions.spacingMD,
                    )
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.3f)),
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_back),
                    contentDescription = stringResource(R.string.didit_common_back),
                    modifier = Modifier.size(24.dp),
                    tint = Color.White,
                )
            }
        }
    }
}
