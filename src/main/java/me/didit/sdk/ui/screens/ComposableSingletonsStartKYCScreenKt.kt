/*
 * Holds one composable lambda, built once, that shows the back-kept string resource in small type,
 * colored with the text color read from FlowColors.current when it composes.
 */
package me.didit.sdk.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

internal object `ComposableSingletons$StartKYCScreenKt` {
    val `lambda-1`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.didit_flow_back_kept),
            color = FlowColors.current.text,
            style = FlowType.small
        )
    }
}
