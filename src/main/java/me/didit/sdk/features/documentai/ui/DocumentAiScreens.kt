/*
 * Renders each document AI flow state as one Compose screen. The caller passes the current
 * DocumentAiView and a DocumentAiActions bundle, and the `when` branch for that view builds a
 * VfScreen from three parts: a shared steps header, a list of footer actions wired to those
 * callbacks, and a content lambda. Nothing is stored here. Each recomposition rebuilds the screen
 * from the view it is given. The extractLine helper turns a document's field names into a "we
 * extract" sentence, which the document list and the upload screen both use.
 */
package me.didit.sdk.features.documentai.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.documentai.DocumentAiRejectionKind
import me.didit.sdk.models.session.DocumentAiDocument
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.FlowSpinner
import me.didit.sdk.ui.components.VfAction
import me.didit.sdk.ui.components.VfAlertBody
import me.didit.sdk.ui.components.VfChip
import me.didit.sdk.ui.components.VfDescription
import me.didit.sdk.ui.components.VfFileDrop
import me.didit.sdk.ui.components.VfFileRow
import me.didit.sdk.ui.components.VfHead
import me.didit.sdk.ui.components.VfLabel
import me.didit.sdk.ui.components.VfList
import me.didit.sdk.ui.components.VfRow
import me.didit.sdk.ui.components.VfScreen
import me.didit.sdk.ui.components.VfSmall
import me.didit.sdk.ui.components.formatFileSize
import me.didit.sdk.ui.components.vfCompany
import me.didit.sdk.ui.components.vfFileMeta
import me.didit.sdk.ui.components.vfFormatsHint
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

/**
 * Flow body for document AI's states: screen only, content + actions (collected via [VfScreen]).
 */
@Composable
internal fun DocumentAiScreenContent(
    view: DocumentAiView,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)?,
    actions: DocumentAiActions,
    sample: (@Composable () -> Unit)? = null,
) {
    // One header lambda is shared by every branch. The back callback survives takeIf only on
    // Upload and Chosen, so FeatureStepsHeader gets a null onBack in all other states, such as
    // Sending, Rejected or NoTriesLeft.
    val header: @Composable () -> Unit = {
        FeatureStepsHeader(
            step = currentStep,
            totalSteps = totalSteps,
            onBack = actions.back.takeIf { view is DocumentAiView.Upload || view is DocumentAiView.Chosen },
            onClose = onClose,
        )
    }
    // Read once per composition and used by formatFileSize in the Chosen and Sending branches.
    val locale = DiditSdk.sdkLocale

    // Exactly one branch runs per view, and each branch emits a single VfScreen.
    when (view) {
        is DocumentAiView.Documents -> {
            // listOfNotNull drops the add button when view.active is null, so the screen then has
            // no footer action. With an active document titled "Payslip", the button text is the
            // add_doc string formatted with "Payslip".
            VfScreen(
                header = header,
                actions = listOfNotNull(
                    view.active?.let { VfAction(stringResource(R.string.didit_document_ai_add_doc, it.title), onClick = actions.open) },
                ),
            ) {
                // The plural form is chosen by documents.size, and the same count is passed again
                // as a format argument after the company name. For example, three documents select
                // the plural form for 3.
                VfHead(
                    title = stringResource(R.string.didit_document_ai_title),
                    description = pluralStringResource(
                        R.plurals.didit_document_ai_desc,
                        view.documents.size,
                        vfCompany(),
                        view.documents.size,
                    ),
                )
                // Only documents whose key appears in completed are counted, so unrelated keys in
                // completed do not raise the total. For example, documents A, B and C with
                // completed {A, X} give done = 1 against a size of 3.
                val done = view.documents.count { it.documentKey in view.completed }
                VfLabel(stringResource(R.string.didit_document_ai_added_of, done, view.documents.size))
                // Copied to a local so that each row's trailing lambda compares against the same
                // value.
                val active = view.active
                VfList {
                    view.documents.forEach { doc ->
                        row {
                            // The row description uses the extract line first, then a non-blank
                            // description, and is otherwise null.
                            VfRow(
                                title = doc.title,
                                description = doc.extractLine() ?: doc.description.takeIf { it.isNotBlank() },
                                leading = {
                                    Icon(
                                        painter = painterResource(R.drawable.didit_ic_flow_file_text),
                                        contentDescription = null,
                                    )
                                },
                                trailing = {
                                    when {
                                        // Completion is tested before the active check, so a
                                        // completed document that is also the active one shows the
                                        // uploaded chip, not "now". Every other row is labelled
                                        // "next".
                                        doc.documentKey in view.completed -> VfChip(stringResource(R.string.didit_document_ai_uploaded), icon = R.drawable.didit_ic_flow_check, height = 26.dp)
                                        doc == active -> VfChip(stringResource(R.string.didit_document_ai_now), height = 26.dp)
                                        else -> VfSmall(stringResource(R.string.didit_document_ai_next))
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }

        is DocumentAiView.Upload -> {
            // The take-photo action is kept only when canTakePhoto is true. Otherwise the action
            // list is empty and the file drop is the only way to pick a file.
            VfScreen(
                header = header,
                actions = listOfNotNull(
                    VfAction(
                        stringResource(R.string.didit_vf_take_photo),
                        onClick = actions.takePhoto,
                        icon = R.drawable.didit_ic_vf_scan,
                    ).takeIf { view.canTakePhoto },
                ),
            ) {
                val doc = view.document
                VfHead(stringResource(R.string.didit_document_ai_add_doc, doc.title))
                VfFileDrop(
                    label = doc.title,
                    hint = vfFormatsHint(),
                    onClick = actions.chooseFile,
                )
                // A blank description and a null extract line are both dropped, and what remains
                // is joined with a space. If both are missing, the joined string is empty and no
                // VfDescription is emitted. A description of "Recent payslip" on a document with
                // fields gives that text, a space, and then the extract sentence.
                listOfNotNull(
                    doc.description.takeIf { it.isNotBlank() },
                    doc.extractLine(),
                ).joinToString(" ").takeIf { it.isNotEmpty() }?.let {
                    VfDescription(it)
                }
                // Optional sample preview sits below the description.
                sample?.invoke()
            }
        }

        is DocumentAiView.Chosen -> {
            // Send is the only action. When view.error is non-null it becomes a composable shown
            // as footerTop: centered small text in the theme's danger colour. When error is null,
            // footerTop is null.
            VfScreen(
                header = header,
                actions = listOf(VfAction(stringResource(R.string.didit_vf_send), onClick = actions.send)),
                footerTop = view.error?.let { error ->
                    {
                        Text(
                            text = error,
                            modifier = Modifier.fillMaxWidth(),
                            color = FlowColors.current.dangerText,
                            textAlign = TextAlign.Center,
                            style = FlowType.small,
                        )
                    }
                },
            ) {
                VfHead(stringResource(R.string.didit_document_ai_upload_your_doc, view.document.title), stringResource(R.string.didit_vf_check_file))
                // Choosing a different file goes back through chooseAnother. The meta line
                // combines the locale-formatted size with the file kind and page count.
                VfFileRow(
                    name = view.file.name,
                    meta = vfFileMeta(formatFileSize(view.file.sizeBytes, locale), view.file.kind, view.file.pages),
                    kind = view.file.kind,
                    onChange = actions.chooseAnother,
                )
            }
        }

        is DocumentAiView.Sending -> {
            // No actions while the upload is in flight.
            VfScreen(header = header, actions = emptyList()) {
                FlowSpinner(56.dp, 3.dp)
                // This screen has no actions, so the user can only wait or use the header's close
                // callback.
                VfHead(stringResource(R.string.didit_document_ai_uploading, view.document.title), stringResource(R.string.didit_vf_keep_open))
                // Shows the file name and its locale-formatted size joined by a middle dot.
                VfSmall("${view.file.name} · ${formatFileSize(view.file.sizeBytes, locale)}")
            }
        }

        is DocumentAiView.NotReceived -> {
            // The primary action retries through resend. The quieter secondary action lets the
            // user pick another file through chooseAnother.
            VfScreen(
                header = header,
                actions = listOf(
                    VfAction(stringResource(R.string.didit_location_try_again), onClick = actions.resend),
                    VfAction(stringResource(R.string.didit_vf_choose_another_file), style = FlowButtonKind.QUIET, onClick = actions.chooseAnother),
                ),
            ) {
                VfAlertBody(
                    icon = R.drawable.didit_ic_flow_rotate_cw,
                    tone = FlowMarkTone.NEUTRAL,
                    title = stringResource(R.string.didit_vf_upload_not_finished_title),
                    body = stringResource(R.string.didit_vf_upload_not_finished_desc, view.file.name),
                )
            }
        }

        is DocumentAiView.Rejected -> {
            val r = view.rejection
            VfScreen(
                header = header,
                actions = listOf(
                    VfAction(stringResource(R.string.didit_document_ai_upload_another), onClick = actions.chooseAnother),
                ),
            ) {
                // The Triple destructures into the icon, title and body for the rejection kind.
                // For MISSING_FIELDS, an empty list falls back to a generic message. Otherwise the
                // plural is chosen by the number of fields and the names are joined, so ["IBAN",
                // "date"] gives count 2 with "IBAN, date". For OTHER, the rejection's own message
                // is preferred over the default text.
                val (icon, title, body) = when (r.kind) {
                    DocumentAiRejectionKind.MISSING_FIELDS -> Triple(
                        R.drawable.didit_ic_flow_file_search,
                        stringResource(R.string.didit_document_ai_rej_fields_title),
                        if (r.missingFields.isEmpty()) stringResource(R.string.didit_document_ai_rej_fields_desc_any)
                        else pluralStringResource(R.plurals.didit_document_ai_rej_fields_desc, r.missingFields.size, r.missingFields.joinToString(", ")),
                    )

                    DocumentAiRejectionKind.UNREADABLE -> Triple(
                        R.drawable.didit_ic_vf_scan,
                        stringResource(R.string.didit_document_ai_rej_unreadable_title),
                        stringResource(R.string.didit_document_ai_rej_unreadable_desc),
                    )

                    DocumentAiRejectionKind.NAME -> Triple(
                        R.drawable.didit_ic_vf_user,
                        stringResource(R.string.didit_document_ai_rej_name_title),
                        stringResource(R.string.didit_document_ai_rej_name_desc),
                    )

                    DocumentAiRejectionKind.EDITED -> Triple(
                        R.drawable.didit_ic_vf_file_check,
                        stringResource(R.string.didit_document_ai_rej_edited_title),
                        stringResource(R.string.didit_document_ai_rej_edited_desc),
                    )

                    DocumentAiRejectionKind.FILE_TYPE -> Triple(
                        R.drawable.didit_ic_flow_file_text,
                        stringResource(R.string.didit_document_ai_rej_type_title),
                        stringResource(R.string.didit_document_ai_rej_type_desc),
                    )

                    DocumentAiRejectionKind.OTHER -> Triple(
                        R.drawable.didit_ic_flow_file_search,
                        stringResource(R.string.didit_document_ai_rej_other_title),
                        r.message ?: stringResource(R.string.didit_document_ai_rej_other_desc),
                    )
                }
                // Every rejection kind uses the REVIEW tone, and triesLeft is passed straight
                // through from the rejection.
                VfAlertBody(
                    icon = icon,
                    tone = FlowMarkTone.REVIEW,
                    title = title,
                    body = body,
                    triesLeft = r.triesLeft,
                )
            }
        }

        is DocumentAiView.NoTriesLeft -> {
            // Once tries are exhausted, continueOn is the only action and there is no option to
            // choose another file.
            VfScreen(
                header = header,
                actions = listOf(VfAction(stringResource(R.string.didit_common_continue), onClick = actions.continueOn)),
            ) {
                VfAlertBody(
                    icon = R.drawable.didit_ic_flow_file_text,
                    tone = FlowMarkTone.NEUTRAL,
                    title = stringResource(R.string.didit_document_ai_no_tries_title, view.document.title),
                    body = stringResource(R.string.didit_document_ai_no_tries_desc),
                )
            }
        }
    }
}


/**
 * The field names are mapped in order, and the function returns null when the document has no
 * fields so that callers can fall back or omit the line. It is composable because stringResource
 * needs a composition. For example, fields named "net" and "period" produce the we_extract string
 * formatted with "net, period".
 */
@Composable
internal fun DocumentAiDocument.extractLine(): String? {
    val names = fields.map { it.name }
    return if (names.isEmpty()) null else stringResource(R.string.didit_document_ai_we_extract, names.joinToString(", "))
}
