package me.didit.sdk.features.document.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.document.DocumentAction
import me.didit.sdk.features.document.DocumentProblem
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Choice rows for the actions of an out-of-tries document problem.
 * - Upload instead: photo-or-PDF hint as subtitle.
 * - Choose another: the other documents' labels joined by ", " as subtitle.
 * - A divider is drawn under every row except the last.
 */
@Composable
fun OutOfTriesActions(
    problem: DocumentProblem,
    flow: DocumentFlow,
) {
    // Dividers are decided by position in the full action list, including actions that draw no
    // row. With a single action, no divider is drawn.
    for ((idx, action) in problem.actions.withIndex()) {
        val divider = idx < problem.actions.lastIndex
        when (action) {
            // A null uploadInstead still shows the row, but tapping it does nothing. The 10 is a
            // format argument of the hint string.
            DocumentAction.UPLOAD_INSTEAD -> ChoiceRow(
                title = stringResource(R.string.didit_doc_upload_instead),
                leading = { Icon(Icons.Filled.PhotoCamera, contentDescription = null, tint = ThemeManager.primary, modifier = Modifier.size(13.dp)) },
                onClick = { flow.uploadInstead?.invoke() },
                detail = stringResource(R.string.didit_doc_photo_or_pdf, 10),
                divider = divider,
            )
            DocumentAction.CHOOSE_ANOTHER -> {
                // The country code is null when no country is set. Labels keep the order of
                // otherDocuments.
                val labels = flow.otherDocuments.map { dt ->
                    documentLabel(dt, flow.country?.code)
                }
                // A null chooseAnother likewise leaves a row that ignores taps.
                ChoiceRow(
                    title = stringResource(R.string.didit_doc_use_different_id),
                    leading = { Icon(Icons.Filled.PhoneAndroid, contentDescription = null, tint = ThemeManager.primary, modifier = Modifier.size(12.dp)) },
                    onClick = { flow.chooseAnother?.invoke() },
                    // No subtitle when there are no other documents.
                    detail = labels.takeIf { it.isNotEmpty() }?.joinToString(", "),
                    divider = divider,
                )
            }
            else -> { /* other actions have no row here */ }
        }
    }
}
