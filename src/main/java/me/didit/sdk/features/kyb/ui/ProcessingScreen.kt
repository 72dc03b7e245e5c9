/*
 * Shows a KYB waiting screen and, in the background, polls the coordinator so the flow can move
 * past the company AML step. The LaunchedEffect keyed on Unit starts once when the screen enters
 * composition and is not restarted on recomposition. Its loop ends only when the screen leaves
 * composition and the coroutine is cancelled. The layout stacks a step header, a centred progress
 * column and a footer pinned to the bottom.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.delay
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * currentStep, totalSteps and onClose are only forwarded to the header; when onClose is null, it
 * is passed on as null.
 */
@Composable
internal fun ProcessingScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    // Ask the coordinator every 3 seconds whether the company AML step can advance.
    LaunchedEffect(Unit) {
        // The first poll comes 3 seconds after the screen appears, not at once, and each later
        // poll comes 3 seconds after the previous call returns.
        delay(3_000)
        // The loop has no exit condition; cancellation surfaces at the delay suspension points
        // when the effect's composition is disposed.
        while (true) {
            coordinator.pollCompanyAmlAdvance()
            delay(3_000)
        }
    }
    ScreenContainer(
        modifier = Modifier.fillMaxSize(),
        horizontalPadding = DiditDimensions.spacingXL,
    ) {
        FeatureStepsHeader(
            step = currentStep,
            totalSteps = totalSteps,
            onClose = onClose,
        )

        Spacer(Modifier.height(DiditDimensions.spacingXXXL))

        // Progress indicator
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(DiditDimensions.iconHuge),
                color = ThemeManager.panel,
                strokeWidth = DiditDimensions.spacingXXS,
            )

            Text(
                text = stringResource(R.string.didit_kyb_processing_title),
                style = FlowType.title,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center,
            )

            Text(
                text = stringResource(R.string.didit_kyb_processing_description),
                style = FlowType.lede,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(DiditDimensions.spacingXL))

            // Verification checks
            VerificationCheckItem(
                text = stringResource(R.string.didit_kyb_processing_check_company),
                showProgress = true,
            )
        }

        // weight(1f) takes all vertical space left over in the container's column, so the
        // attribution footer sits at the bottom however tall the content is.
        Spacer(Modifier.weight(1f))

        PoweredByView(modifier = Modifier.fillMaxWidth())

        Spacer(Modifier.height(DiditDimensions.spacingLG))
    }
}

/**
 * A single row of a small optional spinner followed by a check label, both vertically centred.
 */
@Composable
private fun VerificationCheckItem(
    text: String,
    showProgress: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingXS),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        // With showProgress false, the row holds only the text, so spacedBy adds no gap; this
        // screen passes true for its only check row.
        if (showProgress) {
            CircularProgressIndicator(
                modifier = Modifier.size(DiditDimensions.iconSmall),
                color = ThemeManager.panel,
                strokeWidth = DiditDimensions.spacingXXS,
            )
        }

        Text(
            text = text,
            style = FlowType.lede,
            color = ThemeManager.secondary,
        )
    }
}
