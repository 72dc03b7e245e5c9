/*
 * Collects a password for a protected PDF inside a bottom sheet and passes it to the caller
 * through onOpen; the sheet never checks the password itself, so the caller decides and recomposes
 * with wrong set to show the error. The typed text stays in local remembered state, and one submit
 * lambda is shared by the keyboard Done action and the Open button.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.GhostButton
import me.didit.sdk.ui.components.LabeledField
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.StepHead
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Bottom-sheet prompt for a password-protected PDF: masked field, an "Open" button (enabled once
 * the field is non-empty) and a ghost "Choose another file" button.
 * [wrong] shows the inline error under the field.
 */
@Composable
internal fun PdfPasswordSheet(
    fileName: String?,
    wrong: Boolean,
    onOpen: (String) -> Unit,
    onChooseAnother: () -> Unit,
) {
    // Survives recompositions, so when the caller flips wrong to true the typed text stays in the
    // field; it resets only if the sheet leaves composition.
    var password by remember { mutableStateOf("") }
    // Shared by the LaunchedEffect below and the field, so the effect's focus request targets the
    // field; the effect keys on Unit and runs once per entry into composition.
    val focus = remember { FocusRequester() }
    // Focus the field once composed; a failed request is ignored.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Submits only a non-empty password; remembered per onOpen.
    val submit = remember(onOpen) { { if (password.isNotEmpty()) onOpen(password) } }
    // Dismissing the sheet goes to the same callback as the ghost button, so closing it counts as
    // choosing another file.
    SdkBottomSheet(
        onDismissRequest = onChooseAnother,
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
    ) {
        Column(
            Modifier.padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Grabber.
            Box(Modifier.align(Alignment.CenterHorizontally).size(width = 36.dp, height = 5.dp)
                .background(ThemeManager.sheetGrabber, RoundedCornerShape(3.dp)))

            // A null fileName selects the generic body; a name such as "scan.pdf" is formatted
            // into the other body string instead.
            StepHead(
                title = stringResource(R.string.didit_doc_pdf_title),
                subtitle = fileName?.let { stringResource(R.string.didit_doc_pdf_body, it) }
                    ?: stringResource(R.string.didit_doc_pdf_body_generic),
            )
            // The Done key is not gated like the button, which is why submit repeats the empty
            // check.
            LabeledField(
                label = stringResource(R.string.didit_doc_pdf_field),
                value = password,
                onValueChange = { password = it },
                isPassword = true,
                keyboardType = KeyboardType.Password,
                error = if (wrong) stringResource(R.string.didit_doc_pdf_wrong) else null,
                imeAction = ImeAction.Done,
                onDone = submit,
                focusRequester = focus,
            )
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Reading password here re-enables the button on every keystroke, matching
                // submit's non-empty rule.
                PrimaryButton(
                    text = stringResource(R.string.didit_doc_pdf_open),
                    enabled = password.isNotEmpty(),
                    onClick = submit,
                )
                GhostButton(
                    text = stringResource(R.string.didit_doc_pdf_choose_another),
                    onClick = onChooseAnother,
                )
            }
        }
    }
}
