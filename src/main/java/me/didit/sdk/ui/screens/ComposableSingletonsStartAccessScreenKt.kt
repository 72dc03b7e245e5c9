/*
 * Holds five composable lambdas as object fields, so each is built once when the object
 * initializes and every reader of a field gets that same instance.
 */
package me.didit.sdk.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.FlowMark
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.FlowSpinner
import me.didit.sdk.ui.flow.SystemState

internal object `ComposableSingletons$StartAccessScreenKt` {
    /**
     * Draws a FlowSpinner with 48.dp and 3.dp, smaller than the 56.dp one in the checking-details
     * holder.
     */
    val `lambda-1`: @Composable () -> Unit = {
        FlowSpinner(48.dp, 3.dp)
    }

    /**
     * This lambda and the next three all pass the neutral tone and 30.dp and differ only in icon;
     * lambda-3 and lambda-4 take theirs from SystemState entries rather than fixed drawables.
     */
    val `lambda-2`: @Composable () -> Unit = {
        FlowMark(FlowMarkTone.NEUTRAL, R.drawable.didit_ic_flow_rotate_cw, 30.dp)
    }

    val `lambda-3`: @Composable () -> Unit = {
        FlowMark(FlowMarkTone.NEUTRAL, SystemState.OUR_ERROR.icon, 30.dp)
    }

    val `lambda-4`: @Composable () -> Unit = {
        FlowMark(FlowMarkTone.NEUTRAL, SystemState.NOT_AVAILABLE.icon, 30.dp)
    }

    val `lambda-5`: @Composable () -> Unit = {
        FlowMark(FlowMarkTone.NEUTRAL, R.drawable.didit_ic_flow_timer, 30.dp)
    }
}
