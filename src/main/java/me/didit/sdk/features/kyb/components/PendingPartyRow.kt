/*
 * Renders one pending key person or corporate shareholder from a KYB parties list as a rounded
 * card, built from a single `KeyPeoplePending`. `PendingPartyRow` first derives the display name,
 * a detail list and an optional country pair from that record. It then lays out a header with
 * `StatusBadge`, an optional details line with a flag, and a copy-link button. That button reports
 * taps through `onCopyLink` and draws `LinkIcon`. The composables keep no state of their own, so
 * each recomposition recomputes everything from `pending` and `ThemeManager`.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The caller owns the copy action: this row only invokes `onCopyLink` and never reads
 * `verificationLink` itself. Card padding and shape come from the theme, while `modifier` is
 * applied before them.
 */
@Composable
internal fun PendingPartyRow(
    pending: KeyPeoplePending,
    onCopyLink: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The match is exact and case-sensitive, so any other value, including null, is treated as a
    // person.
    val isCompany = pending.entityType == "company"
    val baseName = pending.name
    val displayName = if (isCompany) "🏢 $baseName" else baseName

    // Details keep a fixed order: position, then either the corporate label or the role, then
    // ownership. Blank strings are skipped. For example, role "beneficial_owner" becomes
    // "Beneficial owner", because the first character is capitalised before underscores turn into
    // spaces.
    val details = buildList {
        pending.position?.takeIf { it.isNotBlank() }?.let { add(it) }
        if (isCompany) {
            add("Corporate shareholder")
        } else {
            pending.role?.takeIf { it.isNotBlank() }?.let { role ->
                val replaced = role
                    .replaceFirstChar { ch -> ch.uppercase() }
                    .replace('_', ' ')
                add(replaced)
            }
        }
        // Zero and negative percentages are dropped. 25.0 shows as "25%" and 12.5 as "12.5%"
        // through `formatOwnership`.
        pending.ownershipPercent?.let { pct ->
            if (pct > 0.0) {
                add("${formatOwnership(pct)}%")
            }
        }
    }

    // Yields a pair of an alpha-2 flag code and a country name, or null when nationality is null
    // or blank. For " fra", trimming and uppercasing give "FRA". Its length of 3 sends it through
    // `alpha3ToAlpha2`, and if that returns null the code falls back to "FR".
    val countryPair = pending.nationality
        ?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.let { iso ->
            val upper = iso.uppercase()
            val a2 = when {
                upper.length == 3 -> CountryUtils.alpha3ToAlpha2(upper) ?: upper.take(2)
                else -> upper.take(2)
            }
            // The name lookup receives the uppercased code as entered, not the converted `a2`. An
            // alpha-3 input therefore reaches `getCountryName` in its three-letter form.
            a2 to CountryUtils.getCountryName(upper)
        }

    // Needs an exact, case-sensitive "pending" status and a non-blank link. A null link compares
    // as null, not true, so the button stays hidden.
    val showCopy = pending.status == "pending" &&
        pending.verificationLink?.isNotBlank() == true

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Weight 1 lets the name take all width the badge leaves, so a long name wraps instead
            // of pushing the badge off the row.
            Text(
                text = displayName,
                modifier = Modifier.weight(1f),
                color = ThemeManager.pillText,
                style = DiditTypography.smallCaption.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                ),
            )
            StatusBadge(status = pending.status, subFlow = pending.subFlow)
        }

        // The second row is skipped entirely when there are neither details nor a country, so no
        // empty top padding is added.
        if (details.isNotEmpty() || countryPair != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = DiditDimensions.spacingXS),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
            ) {
                if (details.isNotEmpty()) {
                    Text(
                        text = details.joinToString(separator = " · "),
                        color = ThemeManager.pillText.copy(alpha = 0.6f),
                        style = DiditTypography.smallCaption.copy(fontSize = 12.sp),
                    )
                }
                // The extra dot only separates the two groups; with either group missing, no stray
                // separator is drawn.
                if (details.isNotEmpty() && countryPair != null) {
                    Text(
                        text = "·",
                        color = ThemeManager.pillText.copy(alpha = 0.6f),
                        style = DiditTypography.smallCaption.copy(fontSize = 12.sp),
                    )
                }
                // The flag view gets the alpha-2 code in lowercase, while the name text shows
                // whatever `getCountryName` returned.
                countryPair?.let { (code, name) ->
                    RemoteFlagView(countryCode = code.lowercase(), size = 14.dp)
                    Text(
                        text = name,
                        color = ThemeManager.pillText.copy(alpha = 0.6f),
                        style = DiditTypography.smallCaption.copy(fontSize = 12.sp),
                    )
                }
            }
        }

        // Clipping comes before background and `clickable`, so both the tint and the click area
        // follow the pill shape across the full width.
        if (showCopy) {
            Box(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(DiditDimensions.radiusFull))
                    .background(ThemeManager.button1.copy(alpha = 0.10f))
                    .clickable(onClick = onCopyLink)
                    .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LinkIcon()
                    Text(
                        text = stringResource(R.string.didit_kyb_parties_copy_link),
                        color = ThemeManager.accentText,
                        style = DiditTypography.smallCaption.copy(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        ),
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * The status is lowercased with `Locale.ROOT`, so matching ignores case without locale surprises.
 * Both spaced and underscored "in review" forms match. Every other status falls through to
 * `subFlow`, which is compared case-sensitively, and only exactly "KYB" gets its own pending
 * label. Only the verified case changes its foreground with the dark theme; the other cases use
 * the accent or error colour at 10% and 20% alpha for fill and border.
 */
@Composable
internal fun StatusBadge(status: String, subFlow: String? = null) {
    // label, foreground, background, border
    val (label, foreground, background, border) = when (status.lowercase(Locale.ROOT)) {
        "verified", "approved" -> Quad(
            stringResource(R.string.didit_kyb_parties_status_verified),
            if (ThemeManager.isDark) KYB_ACTIVE_TEXT_DARK else DiditColors.success.copy(alpha = 0.64f),
            DiditColors.success.copy(alpha = 0.10f),
            DiditColors.success.copy(alpha = 0.20f),
        )
        "in review", "in_review" -> {
            val accent = ThemeManager.button1
            Quad(
                stringResource(R.string.didit_kyb_parties_status_in_review),
                accent,
                accent.copy(alpha = 0.10f),
                accent.copy(alpha = 0.20f),
            )
        }
        "declined" -> Quad(
            stringResource(R.string.didit_kyb_parties_status_declined),
            DiditColors.error,
            DiditColors.error.copy(alpha = 0.10f),
            DiditColors.error.copy(alpha = 0.20f),
        )
        else -> when (subFlow) {
            "KYB" -> {
                val accent = ThemeManager.button1
                Quad(
                    stringResource(R.string.didit_kyb_parties_status_kyb_pending),
                    accent,
                    accent.copy(alpha = 0.10f),
                    accent.copy(alpha = 0.20f),
                )
            }
            else -> {
                val accent = ThemeManager.button1
                Quad(
                    stringResource(R.string.didit_kyb_parties_status_pending),
                    accent,
                    accent.copy(alpha = 0.10f),
                    accent.copy(alpha = 0.20f),
                )
            }
        }
    }

    // Clip and border use the same full-radius shape, so the 1 dp border follows the rounded edge
    // of the filled area.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(DiditDimensions.radiusFull))
            .background(background)
            .border(
                width = 1.dp,
                color = border,
                shape = RoundedCornerShape(DiditDimensions.radiusFull),
            )
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Setting line height equal to the 10 sp font size keeps the badge's height close to the
        // text plus its 4 dp vertical padding.
        Text(
            text = label,
            color = foreground,
            style = DiditTypography.smallCaption.copy(
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 10.sp,
            ),
        )
    }
}

/**
 * Draws a 14 dp chain-link glyph in the accent colour. All coordinates are given in dp and
 * converted with `toPx`, so the shape scales with screen density.
 */
@Composable
private fun LinkIcon() {
    Canvas(modifier = Modifier.size(14.dp)) {
        // A single stroke supplies the width for the line and the style for both arcs, keeping all
        // three parts equally thick. The two arcs have centres at (4.7, 9.7) and (9.3, 4.3) dp,
        // with start angles 180° apart. The bar runs from (5.7, 8.3) to (8.3, 5.7) dp. This makes
        // the glyph point-symmetric about the canvas centre at (7, 7) dp.
        val stroke = Stroke(
            width = 1.5.dp.toPx(),
            cap = StrokeCap.Round,
        )

        // Diagonal bar joining the two links
        drawLine(
            color = ThemeManager.button1,
            start = Offset(5.7.dp.toPx(), 8.3.dp.toPx()),
            end = Offset(8.3.dp.toPx(), 5.7.dp.toPx()),
            strokeWidth = stroke.width,
            cap = StrokeCap.Round,
        )

        // Lower-left link
        drawArc(
            color = ThemeManager.button1,
            startAngle = 215f,
            sweepAngle = 210f,
            useCenter = false,
            topLeft = Offset(1.8.dp.toPx(), 6.8.dp.toPx()),
            size = Size(5.8.dp.toPx(), 5.8.dp.toPx()),
            style = stroke,
        )

        // Upper-right link
        drawArc(
            color = ThemeManager.button1,
            startAngle = 35f,
            sweepAngle = 210f,
            useCenter = false,
            topLeft = Offset(6.4.dp.toPx(), 1.4.dp.toPx()),
            size = Size(5.8.dp.toPx(), 5.8.dp.toPx()),
            style = stroke,
        )
    }
}

/** Whole percentages are shown without a decimal part. */
private fun formatOwnership(value: Double): String =
    if (value % 1.0 == 0.0) value.toInt().toString() else value.toString()

/** Four values of a status badge: label, foreground, background, border. */
private data class Quad<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)
