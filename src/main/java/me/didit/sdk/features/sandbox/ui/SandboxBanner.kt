package me.didit.sdk.features.sandbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/** Row content of the sandbox panel: info icon followed by the scanning notice. */
internal val sandboxScanningNoticeContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Info,
        contentDescription = null,
        modifier = Modifier
            .padding(top = 1.dp)
            .size(14.dp),
        tint = ThemeManager.pillText,
    )
    Spacer(Modifier.width(DiditDimensions.spacingSM))
    Text(
        text = stringResource(R.string.didit_sandbox_scanning_notice),
        color = ThemeManager.pillText,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = DiditTypography.smallCaption.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium),
    )
}

/**
 * testTag of the sandbox strip.
 */
const val SANDBOX_STRIP_TAG = "SANDBOX_STRIP"

/**
 * Set to true when the host screen renders its own sandbox strip; the
 * sandbox overlay then draws nothing, so a second strip is never stacked
 * on top.
 */
@Suppress("PrimitivePropertyCompositionLocal")
val LocalSandboxStripShown: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

// Fixed sandbox strip palette (cream for light, dark brown for dark)
private val STRIP_LIGHT = Color(0xFFFFF1DE)
/**
 * These colors are fixed rather than taken from ThemeManager, so the strip looks the same under
 * any theme accent.
 */
private val STRIP_DARK = Color(0xFF2D1A11)
private val STRIP_INK_LIGHT = Color(0xFF1A1A1A)
private val STRIP_INK_DARK = Color(0xFFF5F5F7)

/**
 * Sandbox strip overlaid at the top center of the box, below the status bar.
 * Renders nothing when the session is not a sandbox one.
 */
@Composable
fun BoxScope.SandboxBannerOverlay() {
    // Alignment places the strip at the top of the box, then the status-bar inset moves its
    // content below the status bar.
    SandboxBanner(Modifier.align(Alignment.TopCenter).statusBarsPadding())
}

/**
 * Self-gated sandbox strip: flask icon plus a centered note with a medium-weight
 * title. Draws nothing outside sandbox sessions or when [LocalSandboxStripShown]
 * is set.
 *
 * @param forceDark use the dark palette even when the theme is light.
 */
@Composable
fun SandboxBanner(
    modifier: Modifier = Modifier,
    forceDark: Boolean = false,
) {
    val sessionData = DiditSdk.sessionStepData
    // A null session or a null sandbox flag counts as not sandbox, so the strip only appears when
    // the flag is explicitly true.
    if (sessionData?.isSandbox != true || LocalSandboxStripShown.current) return
    val dark = forceDark || ThemeManager.isDark
    val ink = if (dark) STRIP_INK_DARK else STRIP_INK_LIGHT

    // Merging descendants makes the icon and text one accessibility node that is read as a single
    // notice.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .testTag(SANDBOX_STRIP_TAG)
            .background(if (dark) STRIP_DARK else STRIP_LIGHT)
            .padding(horizontal = 16.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative because the text carries the whole message.
        Icon(
            painter = painterResource(R.drawable.didit_ic_flow_flask),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = ink,
        )
        // The weight with fill = false caps the text at the space left beside the icon so long
        // notes wrap instead of pushing the icon out. Short notes keep their natural width, so the
        // centered spacing still holds.
        Text(
            text = buildAnnotatedString {
                withStyle(SpanStyle(fontWeight = FontWeight.Medium)) {
                    append(stringResource(R.string.didit_sandbox_note_title))
                }
                // Title and body are separate resources, so the space between them is added here.
                append(" ")
                append(stringResource(R.string.didit_sandbox_note_text))
            },
            modifier = Modifier.weight(1f, fill = false),
            color = ink,
            textAlign = TextAlign.Center,
            style = FlowType.small,
        )
    }
}

/**
 * Sandbox notice panel; renders nothing when the session is not a sandbox one.
 */
@Composable
fun SandboxScanningNotice(modifier: Modifier = Modifier) {
    val sessionData = DiditSdk.sessionStepData
    // Unlike the strip, this panel ignores LocalSandboxStripShown, so it can appear alongside a
    // host strip.
    if (sessionData?.isSandbox != true) return
    SandboxPanel(modifier, spacing = DiditDimensions.spacingXS, horizontal = Arrangement.Start, vertical = Alignment.Top) {
        Text(
            text = stringResource(R.string.didit_sandbox_scanning_notice),
            color = ThemeManager.textSecondary,
            style = FlowType.body2,
        )
    }
}

/**
 * Wraps content in a rounded surface card. The horizontal and vertical parameters reach only the
 * inner row, and spacing only sets the gap above the card.
 */
@Composable
private fun SandboxPanel(
    modifier: Modifier,
    spacing: Dp,
    horizontal: Arrangement.Horizontal,
    vertical: Alignment.Vertical,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingSM)
            .padding(top = spacing),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(ThemeManager.surface2, RoundedCornerShape(10.dp))
                .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingMD),
            horizontalArrangement = horizontal,
            verticalAlignment = vertical,
            content = content,
        )
    }
}
