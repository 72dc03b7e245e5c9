/*
 * Shows the waiting screen while submitted features are processed. It logs a "processing" step
 * view once, then lists one completed check for each distinct step word among the features. A
 * final running check under the processing title sits below an orbiting loader inside the alert
 * layout.
 */
package me.didit.sdk.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.ui.components.FlowAlertScreen
import me.didit.sdk.ui.components.FlowCheck
import me.didit.sdk.ui.components.FlowCheckState
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.flow.stepWord

@Composable
internal fun CheckingDetailsScreen(features: List<FeatureType>, onClose: (() -> Unit)?) {
    // Keyed on Unit, so the event fires once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        EventService.stepViewed("processing")
    }

    // Features without a step word are dropped and duplicates collapsed, so two features sharing
    // one word produce a single line.
    val received = features.mapNotNull { it.stepWord }.distinct()
        .map { stringResource(R.string.didit_flow_processing_received, stringResource(it)) }

    FlowAlertScreen(
        title = stringResource(R.string.didit_flow_processing_title),
        text = stringResource(R.string.didit_flow_processing_text),
        animation = { HorizontalOrbitLoader() },
        onClose = onClose,
        belowBox = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier
                    .widthIn(max = 260.dp)
                    .fillMaxWidth(),
            ) {
                received.forEach { FlowCheck(it, FlowCheckState.DONE) }
                // The running item always comes after every completed one, even when no feature
                // has a step word.
                FlowCheck(stringResource(R.string.didit_flow_processing_title), FlowCheckState.RUNNING)
            }
        }
    )
}
