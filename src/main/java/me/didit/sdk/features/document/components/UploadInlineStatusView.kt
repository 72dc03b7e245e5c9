/*
 * Turns an UploadStatusState into one line of feedback below the file card. That line is a polite
 * live region, so screen readers announce changes without interrupting. Loading is checked first,
 * so a state that is loading never shows a message.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.ui.components.FlowSpinner
import me.didit.sdk.ui.components.dangerTextColor
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Upload progress under the file card: a spinner with [processingTitle] while uploading or
 * processing, the failure message on an error, and nothing otherwise.
 */
@Composable
internal fun UploadInlineStatusView(status: UploadStatusState, processingTitle: String) {
    // Only the two error kinds carry text here. Every other state yields null and draws nothing
    // when it is not loading.
    val message = when (status) {
        is UploadStatusState.Error -> status.message
        is UploadStatusState.DocumentNotAllowedError -> status.message
        else -> null
    }
    // The same full-width, live-region modifier serves both the spinner row and the error text, so
    // either one is announced when it appears.
    val modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite }
    when {
        status.isLoading -> Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            FlowSpinner(size = 20.dp, strokeWidth = 2.dp)
            Text(processingTitle, style = FlowType.rowText, color = FlowColors.current.heading)
        }
        // The error colour follows ThemeManager.isDark as read when this composes.
        message != null -> Text(message, modifier = modifier, style = FlowType.rowText, color = dangerTextColor(ThemeManager.isDark))
    }
}
