/*
 * Draws sandbox-only strips of tappable sample cards in Compose. Both entry points draw nothing
 * unless the SDK's session step data exists and is flagged as sandbox. Otherwise they place cards
 * in a shared section: an uppercased title above a single row. The document strip asks
 * SandboxSampleDocuments for samples that match the allowed and expected document types, country,
 * type and side, and passes the tapped sample back. The single strip shows one given image and
 * calls back with no argument.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import me.didit.sdk.DiditSdk
import me.didit.sdk.features.sandbox.SandboxSampleDocument
import me.didit.sdk.features.sandbox.SandboxSampleDocuments
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Sandbox helpers for sample-selection cards, built from each sample's front/back
 * drawable resources.
 */

@Composable
private fun SandboxSampleSection(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The caller's content runs in a RowScope, so each card can use Modifier.weight to split the
    // row width.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Uppercasing with Locale.ROOT gives the same title on every device locale, for example
        // avoiding the Turkish dotted capital I.
        val title = stringResource(me.didit.sdk.R.string.didit_sandbox_sample_document_title)
            .uppercase(Locale.ROOT)
        Text(
            text = title,
            color = ThemeManager.surface1,
            style = DiditTypography.smallCaption,
        )
        Spacer(Modifier.height(DiditDimensions.spacingXS))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            verticalAlignment = Alignment.Top,
        ) {
            content()
        }
    }
}

@Composable
private fun SandboxSampleCard(
    imageRes: Int,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // When disabled, the card ignores taps and is drawn at 60% opacity, but it still takes its
    // space in the row.
    Column(
        modifier = modifier
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.6f),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXXS),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each image is cropped into a fixed 4:3 box with rounded corners, so source images of
        // different sizes take the same shape, and surface2 shows behind any transparent area.
        Image(
            painter = painterResource(imageRes),
            contentDescription = label,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .clip(RoundedCornerShape(8.dp))
                .background(ThemeManager.surface2),
            contentScale = ContentScale.Crop,
        )
        Text(
            text = label,
            color = ThemeManager.secondary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = DiditTypography.smallCaption.copy(fontSize = 14.sp),
        )
    }
}

/**
 * Draws one card per matching sample, labelled with its document type's string, and passes the
 * tapped sample to onSampleSelected.
 */
@Composable
internal fun SandboxDocumentSampleStrip(
    country: String?,
    type: DocumentType?,
    isBackSide: Boolean,
    enabled: Boolean,
    onSampleSelected: (SandboxSampleDocument) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With no session data or a non-sandbox session, nothing is composed at all.
    val data = DiditSdk.sessionStepData ?: return
    if (!data.isSandbox) return
    val samples = SandboxSampleDocuments.availableSamples(
        documentsAllowed = data.documentsAllowed,
        expectedTypes = data.expectedDocumentTypes,
        country = country,
        type = type,
        isBackSide = isBackSide,
    )
    // An empty sample list also skips the title, so no empty section is shown.
    if (samples.isEmpty()) return

    // With two samples, the row holds two cards and one spacer, each with weight 1, so each card
    // gets a third of the width. With more than three, repeat gets a negative count and adds
    // nothing, so the cards share the row evenly.
    SandboxSampleSection(modifier) {
        samples.forEach { sample ->
            val label = stringResource(sample.documentType.stringResId)
            // On the back side the sample's backRes is used when present, and a null backRes falls
            // back to frontRes; front-side cards always use frontRes.
            SandboxSampleCard(
                imageRes = (if (isBackSide) sample.backRes else null) ?: sample.frontRes,
                label = label,
                enabled = enabled,
                onClick = { onSampleSelected(sample) },
                modifier = Modifier.weight(1f),
            )
        }
        // Pad the row so cards always take one of three equal-width slots.
        repeat(3 - samples.size) { Spacer(Modifier.weight(1f)) }
    }
}

/**
 * Uses the same sandbox check as the document strip, but shows one fixed image and label resource.
 */
@Composable
internal fun SandboxSingleSampleStrip(
    imageRes: Int,
    labelResId: Int,
    enabled: Boolean,
    onSampleSelected: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val data = DiditSdk.sessionStepData ?: return
    if (!data.isSandbox) return

    SandboxSampleSection(modifier) {
        SandboxSampleCard(
            imageRes = imageRes,
            label = stringResource(labelResId),
            enabled = enabled,
            onClick = onSampleSelected,
            modifier = Modifier.weight(1f),
        )
        // Two weighted spacers keep the single card at one third of the row.
        repeat(2) { Spacer(Modifier.weight(1f)) }
    }
}
