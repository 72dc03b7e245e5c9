/*
 * Renders one selectable company search result as a clickable card, with a text column on the left
 * and a radio indicator on the right that reflects isSelected. Optional fields are trimmed and
 * dropped when blank, so each row appears only when it has content. Status badges get their colors
 * from statusBadgeColors, which matches the status text against fixed active and inactive sets,
 * while type badges always use neutral tints. Both badge kinds are drawn by BadgePill, which
 * uppercases the label inside a rounded pill.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.models.Country
import me.didit.sdk.models.kyb.KybCompanySearchResult
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.ThemedRadioIndicator
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/**
 * Entries are lowercase because statusBadgeColors lowercases and trims the status before lookup,
 * so " Dissolved " still matches the inactive set.
 */
private val ACTIVE_STATUSES = setOf("active", "live", "registered", "open")
private val INACTIVE_STATUSES = setOf("inactive", "dissolved", "liquidation", "closed", "dormant", "struck-off")
/**
 * Public text color for active badges in dark theme; the light-theme counterpart is inlined in
 * statusBadgeColors.
 */
val KYB_ACTIVE_TEXT_DARK = Color(0xFF5CE89A)

@Composable
fun CompanyCard(
    company: KybCompanySearchResult,
    isSelected: Boolean,
    onClick: () -> Unit,
    countryCode: String? = null,
    modifier: Modifier = Modifier
) {
    // Trimming before takeIf turns whitespace-only values into null, which hides the matching row
    // or badge instead of showing an empty one.
    val regNumber = company.registrationNumber?.trim()?.takeIf { it.isNotBlank() }
    val address = company.displayAddress
    val status = company.status?.trim()?.takeIf { it.isNotBlank() }
    val type = company.type?.trim()?.takeIf { it.isNotBlank() }
    // The code length picks the lookup: two characters go to fromAlpha2, three to from, and any
    // other length, including empty, gives null, so no label is shown.
    val country = countryCode?.let {
        when (it.length) { 2 -> Country.fromAlpha2(it); 3 -> Country.from(it); else -> null }
    }
    val rowShape = RoundedCornerShape(ThemeManager.radiusButton)

    // The clickable covers the whole card, so a tap anywhere calls onClick; the card never changes
    // its own selection, which comes only from the caller's isSelected.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = rowShape,
        colors = CardDefaults.cardColors(containerColor = ThemeManager.surface2),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = DiditDimensions.spacingMD, end = DiditDimensions.spacingLG)
                .padding(vertical = DiditDimensions.spacingMD),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
        ) {
            // weight(1f) gives the text column only the width left after the radio indicator, so a
            // long name is ellipsized rather than pushing the indicator off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Company name (single line, ellipsis)
                Text(
                    text = company.name,
                    color = ThemeManager.pillText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = FlowType.tracking((-0.3).sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )

                // Registration number, labelled by country when known (wraps if too long)
                if (regNumber != null) {
                    // Label and number are non-wrapping texts inside a flow row, so when they
                    // don't fit side by side the number moves to the next line whole instead of
                    // breaking mid-value.
                    DiditFlowRow(
                        horizontalSpacing = 6.dp,
                        verticalSpacing = 2.dp
                    ) {
                        if (country != null) {
                            // The label is drawn dimmer (alpha 0.45) than the number (0.6), so the
                            // value stands out.
                            Text(country.registeredNumberLabel,
                                color = ThemeManager.pillText.copy(alpha = 0.45f),
                                fontSize = 10.sp, softWrap = false, maxLines = 1)
                        }
                        Text(regNumber,
                            color = ThemeManager.pillText.copy(alpha = 0.6f),
                            fontSize = 10.sp, softWrap = false, maxLines = 1)
                    }
                }

                // Address line (wraps to 2 lines)
                if (address != null) {
                    Text(
                        text = address,
                        color = ThemeManager.pillText.copy(alpha = 0.6f),
                        fontSize = 11.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // Status/type badges (in a flow row for wrapping)
                if (status != null || type != null) {
                    // The badge row is composed only when at least one badge exists, and status
                    // always comes before type.
                    DiditFlowRow(
                        horizontalSpacing = 4.dp,
                        verticalSpacing = 4.dp
                    ) {
                        if (status != null) StatusBadge(status)
                        if (type != null) TypeBadge(type)
                    }
                }
            }

            ThemedRadioIndicator(selected = isSelected)
        }
    }
}

@Composable
private fun StatusBadge(status: String) {
    // The colors are resolved on each composition from ThemeManager.isDark, so a theme switch
    // recolors the badge on recomposition.
    val (bg, border, textColor) = statusBadgeColors(status, ThemeManager.isDark)
    BadgePill(label = status, background = bg, border = border, textColor = textColor)
}

/** Pure color resolver for the status badge. */
fun statusBadgeColors(status: String, dark: Boolean): Triple<Color, Color, Color> {
    val normalized = status.lowercase(Locale.ROOT).trim()
    // For example, "Live" gives the green set and "Pending" matches neither set, so it falls back
    // to the same neutral tints TypeBadge uses. In both matched branches, background and border
    // stay fixed and only the text color depends on dark.
    return when {
        normalized in ACTIVE_STATUSES -> Triple(
            Color(0x2641D97F), Color(0x4041D97F),
            if (dark) KYB_ACTIVE_TEXT_DARK else Color(0xFF1A8A4A)
        )
        normalized in INACTIVE_STATUSES -> Triple(
            Color(0x26E66E00), Color(0x40E66E00),
            if (dark) Color(0xFFF0A060) else Color(0xFFB2531A)
        )
        else -> Triple(ThemeManager.pillText.copy(alpha = 0.06f), ThemeManager.pillText.copy(alpha = 0.15f), ThemeManager.pillText.copy(alpha = 0.7f))
    }
}

@Composable
private fun TypeBadge(type: String) {
    BadgePill(
        label = type,
        background = ThemeManager.pillText.copy(alpha = 0.06f),
        border = ThemeManager.pillText.copy(alpha = 0.15f),
        textColor = ThemeManager.pillText.copy(alpha = 0.7f)
    )
}

@Composable
private fun BadgePill(label: String, background: Color, border: Color, textColor: Color) {
    // A percent value of 50 rounds each end into a full semicircle, giving a pill at any label
    // length.
    val shape = RoundedCornerShape(50)
    // Setting lineHeight equal to fontSize keeps the text box tight, so the 6dp vertical padding
    // mostly sets the pill's height.
    Text(
        text = label.uppercase(Locale.ROOT),
        color = textColor,
        fontSize = 9.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = FlowType.tracking(0.5.sp),
        lineHeight = 9.sp,
        maxLines = 1,
        modifier = Modifier
            .background(background, shape)
            .border(1.dp, border, shape)
            .padding(horizontal = 8.dp, vertical = 6.dp)
    )
}
