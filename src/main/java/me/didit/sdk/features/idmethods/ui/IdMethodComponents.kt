package me.didit.sdk.features.idmethods.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import me.didit.sdk.features.document.components.IssuedInCard
import me.didit.sdk.features.idmethods.WalletBrands
import me.didit.sdk.features.idmethods.WalletSurface
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.FlowScaffold
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Shared building blocks for the ID-method screens: a common scaffold, the country row and the
 * wallet brand mark, all built from the shared design system.
 */

/** Side length (dp) of a provider's brand mark. */
internal val METHOD_GLYPH_SIZE = 24.dp

/**
 * The "issued in" row shown above a method's content. Reuses the document picker's [IssuedInCard].
 * Renders nothing when there is no row or its country code can't be resolved.
 */
@Composable
internal fun MethodCountryRow(row: IdMethodCountryRow?) {
    val row = row ?: return
    // An unknown country code hides the whole row; there is no fallback card.
    val country = Country.from(row.countryCode) ?: return
    IssuedInCard(country, row.onChangeCountry)
}

/**
 * A parameterized step-header scaffold for an ID-method sub-screen: the shared [FeatureStepsHeader] with a close
 * action, an optional heading and supporting copy, an optional country row, then method-specific [body] content.
 *
 * @param centered when true the heading, copy and content block are centered.
 */
@Composable
fun IdMethodScreenScaffold(
    currentFeatureIndex: Int,
    totalFeatures: Int,
    title: String?,
    description: String?,
    onClose: (() -> Unit)?,
    modifier: Modifier = Modifier,
    centered: Boolean = false,
    countryRow: IdMethodCountryRow? = null,
    footer: @Composable () -> Unit = {},
    body: @Composable () -> Unit,
) {
    // Both alignments come from the same flag so the text block and its lines agree.
    val align = if (centered) Alignment.CenterHorizontally else Alignment.Start
    val textAlign = if (centered) TextAlign.Center else TextAlign.Start
    // The index is zero-based but the header counts from one, so index 0 of 3 features shows step
    // 1 of 3.
    FlowScaffold(
        modifier = modifier,
        header = {
            FeatureStepsHeader(
                step = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                onClose = onClose,
            )
        },
        centerContent = centered,
        contentHorizontalAlignment = align,
        content = {
            if (title != null || description != null) {
                // The column is emitted only when at least one text is present, so an empty
                // heading block takes no space.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = align,
                ) {
                    if (title != null) {
                        Text(title, style = FlowType.title, color = FlowColors.current.heading, textAlign = textAlign)
                    }
                    if (description != null) {
                        Text(description, style = FlowType.lede, color = FlowColors.current.textSubtle, textAlign = textAlign)
                    }
                }
            }
            MethodCountryRow(countryRow)
            body()
        },
        footer = { footer() },
    )
}

/**
 * The brand mark for a wallet provider, at [size]: a tinted glyph on a surface chip, a logo image (on a
 * contrast surface when the brand defines one), or an initials chip when the brand has neither.
 */
@Composable
fun WalletMark(providerId: String, providerName: String, modifier: Modifier = Modifier, size: Dp = METHOD_GLYPH_SIZE, radius: Dp = DiditDimensions.radiusSmall) {
    val brand = WalletBrands.brand(providerId, providerName)
    val shape = RoundedCornerShape(radius)
    val glyphRes = brand.glyphResId
    val logoRes = brand.imageResId
    when {
        // A glyph takes precedence over a logo, so a brand that defines both always shows the
        // tinted glyph.
        glyphRes != null -> Box(
            modifier = modifier.size(size).background(FlowColors.current.surface3, shape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(glyphRes),
                contentDescription = null,
                modifier = Modifier.size(size * 0.6f),
                tint = FlowColors.current.heading,
            )
        }
        logoRes != null -> {
            val container = when (brand.surface) {
                WalletSurface.LIGHT -> Color.White
                WalletSurface.DARK -> Color.Black
                // With no surface the logo gets neither background nor inset and fills the clipped
                // box.
                null -> null
            }
            // Modifier order matters here: size fixes the box, clip rounds it, the contrast colour
            // is painted inside the rounded clip, and the inset padding comes after the background
            // so the logo shrinks while the container keeps the full size.
            Image(
                painter = painterResource(logoRes),
                contentDescription = null,
                modifier = modifier
                    .size(size)
                    .clip(shape)
                    .then(if (container != null) Modifier.background(container).padding(WALLET_SURFACE_INSET) else Modifier),
                contentScale = ContentScale.Fit,
            )
        }
        else -> Box(
            // Fallback: an initials chip.
            modifier = modifier.size(size).background(ThemeManager.surface1, shape),
            contentAlignment = Alignment.Center,
        ) {
            // One line only, so long initials can't wrap inside the small chip.
            Text(
                brand.initials,
                style = FlowType.small.copy(fontWeight = FontWeight.Medium),
                color = FlowColors.current.ground,
                maxLines = 1,
            )
        }
    }
}

/** Inset so a full-bleed mark doesn't touch the contrast container's edge (a quiet zone). */
private val WALLET_SURFACE_INSET = 2.dp
