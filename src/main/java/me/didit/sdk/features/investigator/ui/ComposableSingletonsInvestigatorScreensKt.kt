/*
 * Holds two shared composable lambdas for the investigator screens: a loading spinner and an alert
 * for the unavailable state, with its text taken from string resources.
 */
package me.didit.sdk.features.investigator.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.FlowSpinner
import me.didit.sdk.ui.components.VfAlertBody

/**
 * Both lambdas use ColumnScope as their receiver, so they can only be called where a ColumnScope
 * is available, such as inside a Column.
 */
internal object ComposableSingletonsInvestigatorScreensKt {
    /** Loading state: a large spinner. */
    val lambda1: @Composable ColumnScope.() -> Unit = {
        FlowSpinner(56.dp, 3.dp)
    }

    /**
     * "Unavailable" alert: link tile with the unavailable title and description.
     */
    val lambda2: @Composable ColumnScope.() -> Unit = {
        VfAlertBody(
            R.drawable.didit_ic_flow_link,
            FlowMarkTone.NEUTRAL,
            stringResource(R.string.didit_investigator_unavailable_title),
            stringResource(R.string.didit_investigator_unavailable_description),
        )
    }
}
