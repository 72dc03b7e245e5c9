/*
 * Holds two fixed composable bodies for questionnaire states, each a ColumnScope lambda. One shows
 * a spinner above the checking heading, and the other shows a neutral-toned alert with the
 * not-received texts.
 */
package me.didit.sdk.features.questionnaire.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.FlowSpinner
import me.didit.sdk.ui.components.VfAlertBody
import me.didit.sdk.ui.components.VfHead

@Suppress("ktlint:standard:function-naming")
internal object QuestionnaireStateBodies {
    // Spinner with the "checking" heading.
    @JvmField val checking: @Composable ColumnScope.() -> Unit = {
        FlowSpinner(56.dp, 3.dp)
        VfHead(
            stringResource(R.string.didit_questionnaire_checking_title),
            stringResource(R.string.didit_questionnaire_checking_desc),
        )
    }

    // Alert shown when the questionnaire was not received.
    @JvmField val notReceived: @Composable ColumnScope.() -> Unit = {
        VfAlertBody(
            R.drawable.didit_ic_flow_rotate_cw,
            FlowMarkTone.NEUTRAL,
            stringResource(R.string.didit_questionnaire_not_received_title),
            stringResource(R.string.didit_questionnaire_not_received_desc),
        )
    }
}
