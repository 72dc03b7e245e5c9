/*
 * Builds the Compose screens for the proof-of-address flow. PoaScreenContent picks a page from the
 * current PoaView and gives each page the same step header. A page state goes to either the
 * requirements list or the single-type upload page, and the chosen-file, sending, not-received and
 * rejected views each get their own layout. Every button calls a lambda from PoaActions, so these
 * composables never change flow state themselves. PoaAcceptedSheet and PoaAcceptedList list the
 * accepted types and subtypes with their recency windows. The PDF file sizes, cutoff dates and
 * subtype sorting all read DiditSdk.sdkLocale.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.text.Collator
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.utils.ErrorMapping
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.poa.PoaRejection
import me.didit.sdk.features.poa.PoaRejectionKind
import me.didit.sdk.features.poa.PoaRules
import me.didit.sdk.features.poa.PoaSubtypes
import me.didit.sdk.models.Country
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.PoaSubtypeConfig
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.FlowCheckState
import me.didit.sdk.ui.components.FlowIconChip
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.FlowSheetHeader
import me.didit.sdk.ui.components.FlowSpinner
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.VfAction
import me.didit.sdk.ui.components.VfAlertBody
import me.didit.sdk.ui.components.VfChecks
import me.didit.sdk.ui.components.VfFileDrop
import me.didit.sdk.ui.components.VfFileKind
import me.didit.sdk.ui.components.VfFileRow
import me.didit.sdk.ui.components.VfHead
import me.didit.sdk.ui.components.VfLabel
import me.didit.sdk.ui.components.VfList
import me.didit.sdk.ui.components.VfListScope
import me.didit.sdk.ui.components.VfNote
import me.didit.sdk.ui.components.VfPagePreview
import me.didit.sdk.ui.components.VfScreen
import me.didit.sdk.ui.components.VfSmall
import me.didit.sdk.ui.components.formatFileSize
import me.didit.sdk.ui.components.vfCompany
import me.didit.sdk.ui.components.vfFileMeta
import me.didit.sdk.ui.components.vfFormatsHint
import me.didit.sdk.ui.components.vfJoinedWithOr
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

/**
 * Renders the PoA flow screen for the current [PoaView]: the requirements or
 * single-type upload page, the file check, sending, not received and
 * rejection pages.
 */
@Composable
internal fun PoaScreenContent(
    view: PoaView,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)?,
    actions: PoaActions,
    sample: (@Composable () -> Unit)? = null,
) {
    // Built once per composition and passed to every branch, so all PoA pages show the same step
    // counter and close behaviour. A null onClose is passed through to FeatureStepsHeader
    // unchanged.
    val header: @Composable () -> Unit = {
        FeatureStepsHeader(currentStep, totalSteps, onClose = onClose)
    }
    // The SDK locale drives the byte formatting.
    val locale = DiditSdk.sdkLocale
    // Each view renders exactly one VfScreen or sub-page. Only the Sending view passes an empty
    // action list, which leaves no buttons while the file is in flight.
    when (view) {
        is PoaView.Page -> {
            val page = view.page
            // The single-type layout needs both fields. For example, a page with singleType set
            // but selectedType still null falls back to the requirements list rather than an
            // upload page with no type.
            if (page.singleType != null && page.selectedType != null) {
                UploadPage(page, header, actions, sample)
            } else {
                RequirementsPage(page, header, actions, sample)
            }
        }
        is PoaView.Chosen -> {
            // Confirmation page for the chosen file before sending; a send
            // error is shown above the content.
            val error = view.error
            // A null error gives a null footerTop, so VfScreen gets no slot content at all instead
            // of an empty column.
            val errorContent: (@Composable ColumnScope.() -> Unit)? = if (error == null) null else {
                {
                    Text(
                        error,
                        Modifier.fillMaxWidth(),
                        color = FlowColors.current.dangerText,
                        textAlign = TextAlign.Center,
                        style = FlowType.small,
                    )
                }
            }
            // Send is the only button here. Choosing a different file goes through onChange on the
            // file row.
            VfScreen(
                header = header,
                actions = listOf(VfAction(stringResource(R.string.didit_vf_send), onClick = actions.send)),
                footerTop = errorContent,
                body = {
                    VfHead(uploadTitle(view.page.selectedType), stringResource(R.string.didit_vf_check_file))
                    if (view.file.preview != null || view.file.kind == VfFileKind.PDF) {
                        // A preview is drawn when an image preview exists, and for PDFs even
                        // without one, because VfPagePreview also receives the page count. Other
                        // files without a preview show only the file row.
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            VfPagePreview(view.file.preview, view.file.kind, view.file.pages)
                        }
                    }
                    VfFileRow(
                        view.file.name,
                        vfFileMeta(formatFileSize(view.file.sizeBytes, locale), view.file.kind, view.file.pages),
                        view.file.kind,
                        onChange = actions.chooseAnother,
                    )
                },
            )
        }
        is PoaView.Sending -> VfScreen(header, emptyList(), body = {
            if (!view.sent) {
                // The sent flag splits this view into two phases: a spinner while bytes are
                // transferring, then the checklist once the server has the file.
                FlowSpinner(56.dp, 3.dp)
                VfHead(
                    uploadingTitle(view.page.selectedType),
                    stringResource(R.string.didit_vf_keep_open),
                )
                // Keep the file name and size visible while it uploads.
                VfSmall("${view.file.name} · ${formatFileSize(view.file.sizeBytes, locale)}")
            } else {
                // Once sent, show the file while the document is checked.
                if (view.file.preview != null || view.file.kind == VfFileKind.PDF) {
                    // Same rule as the chosen-file page: a preview or a PDF gets a page preview,
                    // and anything else shows none.
                    VfPagePreview(view.file.preview, view.file.kind, view.file.pages)
                }
                // Only PDFs get the extra name and meta line after sending.
                if (view.file.kind == VfFileKind.PDF) {
                    // OTHER is passed in place of the file's own PDF kind while the page count is
                    // kept. This line is the only place where the kind differs from the file's.
                    val meta = vfFileMeta(formatFileSize(view.file.sizeBytes, locale), VfFileKind.OTHER, view.file.pages)
                    VfSmall("${view.file.name} · $meta")
                }
                // The checking string serves as the heading here and again as the running check
                // below.
                VfHead(stringResource(R.string.didit_vf_checking_document), stringResource(R.string.didit_vf_keep_open))
                // A fixed two-step list: receipt is already DONE and the check is RUNNING. Nothing
                // in this view advances it. The next view replaces this one.
                VfChecks(listOf(
                    stringResource(R.string.didit_vf_document_received) to FlowCheckState.DONE,
                    stringResource(R.string.didit_vf_checking_document) to FlowCheckState.RUNNING,
                ))
            }
        })
        is PoaView.NotReceived -> VfScreen(
            header = header,
            actions = listOf(
                VfAction(stringResource(R.string.didit_location_try_again), onClick = actions.resend),
                VfAction(stringResource(R.string.didit_vf_choose_another_file), style = FlowButtonKind.QUIET, onClick = actions.chooseAnother),
            ),
            body = {
                VfAlertBody(
                    icon = R.drawable.didit_ic_flow_rotate_cw,
                    tone = FlowMarkTone.NEUTRAL,
                    title = stringResource(R.string.didit_vf_upload_not_finished_title),
                    body = stringResource(R.string.didit_vf_upload_not_finished_desc, view.file.name),
                )
            },
        )
        is PoaView.Rejected -> Rejection(view.page, view.rejection, header, actions)
    }
}

/** Upload-page title and check-sheet heading for the selected type. */
@Composable
private fun uploadTitle(type: POADocumentType?): String = when (type) {
    // Each known type has its own title. A null type or any other value falls to the generic
    // upload title.
    POADocumentType.UTILITY_BILL -> stringResource(R.string.didit_poa_upload_utility_bill)
    POADocumentType.BANK_STATEMENT -> stringResource(R.string.didit_poa_upload_bank_statement)
    POADocumentType.GOVERNMENT_ISSUED_DOCUMENT -> stringResource(R.string.didit_poa_upload_government_document)
    else -> stringResource(R.string.didit_poa_upload_title)
}

/** Send-page title while the selected upload is transferring. */
@Composable
private fun uploadingTitle(type: POADocumentType?): String = when (type) {
    // Mirrors uploadTitle with the same generic fallback for null or other types.
    POADocumentType.UTILITY_BILL -> stringResource(R.string.didit_poa_uploading_utility_bill)
    POADocumentType.BANK_STATEMENT -> stringResource(R.string.didit_poa_uploading_bank_statement)
    POADocumentType.GOVERNMENT_ISSUED_DOCUMENT -> stringResource(R.string.didit_poa_uploading_government_document)
    else -> stringResource(R.string.didit_poa_uploading_document)
}

/**
 * The "dated after <date>" phrase for the page's cutoff; `null` when the page
 * has no cutoff.
 */
@Composable
internal fun formattedCutoff(page: PoaPage): String? =
    page.cutoff?.let {
        // The date is formatted with the SDK locale, not the device locale. A null cutoff gives
        // null, so callers that use listOfNotNull simply drop the phrase.
        stringResource(R.string.didit_poa_dated_after, PoaRules.formatDate(it, DiditSdk.sdkLocale))
    }

/**
 * Requirements page: the country row, the selectable document types, the
 * recency and language note, and the capture/choose actions.
 */
@Composable
private fun RequirementsPage(
    page: PoaPage,
    header: @Composable () -> Unit,
    actions: PoaActions,
    sample: (@Composable () -> Unit)?,
) {
    // Without a country the screen has no action buttons at all and only the no-countries note, so
    // the user cannot move forward from this page.
    val noCountry = page.country == null
    VfScreen(header, if (noCountry) emptyList() else listOf(
        // Both actions are enabled only once a document type is selected.
        VfAction(
            stringResource(R.string.didit_vf_take_photo),
            icon = R.drawable.didit_ic_vf_scan,
            enabled = page.selectedType != null,
            onClick = actions.takePhoto,
        ),
        VfAction(
            stringResource(R.string.didit_vf_upload_file),
            style = FlowButtonKind.SECONDARY,
            icon = R.drawable.didit_ic_vf_upload,
            enabled = page.selectedType != null,
            onClick = actions.chooseFile,
        ),
    ), footerTop = { AcceptedLink(actions.showAccepted) }) {
        VfHead(
            stringResource(R.string.didit_poa_select_title),
            stringResource(R.string.didit_poa_page_desc),
        )
        // The smart cast on page.country works here because it is a val read of the data class.
        if (page.country != null) {
            // The row's own click and its Change hint both depend on canChangeCountry.
            CountryRow(page.country, page.canChangeCountry, actions.changeCountry)
        } else {
            VfNote(stringResource(R.string.didit_poa_no_countries_configured))
        }
        // The row builder is remembered, keyed on page and actions, so it is rebuilt only when
        // either changes. Each entry in page.types becomes one row.
        val rows = remember<VfListScope.() -> Unit>(page, actions) {
            { page.types.forEach { row { PoaRequirementItem(page, it, actions) } } }
        }
        // selectableGroup marks the rows as one selection group for accessibility services.
        VfList(
            modifier = Modifier.selectableGroup(),
            content = rows,
        )
        // Recency and language note under the list.
        val langs = vfJoinedWithOr(page.languages)
        // When vfJoinedWithOr returns null, the any-language wording is used instead of a language
        // list.
        val accepted = langs?.let { stringResource(R.string.didit_poa_accepted_desc, it) }
            ?: stringResource(R.string.didit_poa_accepted_desc_any_language)
        // With no type selected, a prompt is shown. Otherwise the cutoff phrase and the language
        // sentence are joined with ". ". For example, a null cutoff leaves only the language
        // sentence.
        VfSmall(
            if (page.selectedType == null) {
                stringResource(R.string.didit_poa_choose_type_date)
            } else {
                // Join only the pieces that are present.
                listOfNotNull(
                    formattedCutoff(page),
                    accepted,
                ).joinToString(". ")
            },
        )
        // Optional extra content, drawn last in the body when the caller supplies it.
        sample?.invoke()
    }
}

/**
 * Single-type upload page, shown when one document type is preselected: the
 * page title, status chips, a change-country link, the file drop and the
 * rules note.
 */
@Composable
private fun UploadPage(
    page: PoaPage,
    header: @Composable () -> Unit,
    actions: PoaActions,
    sample: (@Composable () -> Unit)?,
) {
    // Unlike the requirements page, take-photo has no enabled flag here, because this page is only
    // reached with a selected type.
    VfScreen(header, listOf(
        VfAction(
            stringResource(R.string.didit_vf_take_photo),
            icon = R.drawable.didit_ic_vf_scan,
            onClick = actions.takePhoto,
        ),
    ), footerTop = { AcceptedLink(actions.showAccepted) }) {
        VfHead(uploadTitle(page.selectedType), stringResource(R.string.didit_poa_whole_page))
        // Status chips, wrapped to further lines on narrow screens.
        DiditFlowRow(
            horizontalSpacing = 8.dp,
            verticalSpacing = 8.dp,
        ) {
            // Both chips depend on a country. With a null country the flow row is left empty.
            page.country?.let { country ->
                FlowIconChip(text = country.name)
                // The chip shows both limits as whole numbers. toInt drops any fraction, so a
                // limit of 4.5 would read 4 here, while rulesNote below passes the values
                // unconverted.
                val maxAvatarFiles = ImageProcessor.maxPoaFileSizeMb(true).toInt()
                val maxFiles = ImageProcessor.maxPoaFileSizeMb(false).toInt()
                FlowIconChip(
                    text = stringResource(R.string.didit_poa_full_page_budget, maxAvatarFiles, maxFiles),
                    iconRes = R.drawable.didit_ic_flow_insurance,
                )
            }
        }
        // The Change link appears only when the country may be changed. Otherwise there is no way
        // to reach changeCountry from this page.
        if (page.canChangeCountry) {
            TextButton(onClick = actions.changeCountry) {
                Text(
                    stringResource(R.string.didit_vf_change),
                    style = FlowType.chip,
                    color = FlowColors.current.accent,
                )
            }
        }
        // The drop area calls chooseFile, the same action as the upload button on the requirements
        // page.
        VfFileDrop(
            stringResource(R.string.didit_poa_your_document),
            vfFormatsHint(),
            actions.chooseFile,
        )
        // The note states the languages and both size limits for this page.
        VfSmall(rulesNote(page.languages))
        sample?.invoke()
    }
}

/**
 * Link to the accepted-documents sheet, shown on both the requirements and
 * the single-type upload pages.
 */
@Composable
private fun AcceptedLink(onClick: () -> Unit) {
    // Opens the accepted-documents sheet through showAccepted. Both page layouts place it in
    // footerTop.
    TextButton(onClick = onClick) {
        Text(
            stringResource(R.string.didit_poa_see_accepted),
            style = FlowType.chip,
            color = FlowColors.current.accent,
        )
    }
}

/**
 * Framed country row for the requirements page: flag, "Address country"
 * kicker and country name. When the country can be changed the row is
 * clickable and shows a trailing "Change" hint.
 */
@Composable
private fun CountryRow(country: Country, canChange: Boolean, onChange: () -> Unit) {
    // The same shape is used for the row's border outline.
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .border(1.dp, FlowColors.current.line, shape = shape)
            .then(
                if (canChange) {
                    // Click handling is added only when the country can change. Otherwise the
                    // plain Modifier leaves the row inert. Because clickable comes before padding,
                    // the padded area is tappable too.
                    Modifier.clickable(role = Role.Button, onClick = onChange)
                } else {
                    Modifier
                },
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The country flag leads the row.
        RemoteFlagView(
            countryCode = country.code,
            size = 24.dp,
        )
        // weight(1f) lets the text column take the free width, which pushes the optional Change
        // hint to the end of the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                stringResource(R.string.didit_poa_address_country),
                style = FlowType.rowText,
                color = FlowColors.current.textSubtle,
            )
            Text(
                country.name,
                style = FlowType.rowTitle,
                color = FlowColors.current.heading,
            )
        }
        // This hint is text only. The tap is handled by the row's clickable modifier.
        if (canChange) {
            Text(
                stringResource(R.string.didit_vf_change),
                style = FlowType.chip,
                color = FlowColors.current.accent,
            )
        }
    }
}

/**
 * Upload rules note with the accepted languages and both file-size limits.
 */
@Composable
private fun rulesNote(languages: List<String>): String {
    // The format arguments go in the order languages, page limit, avatar limit, and the
    // any-language string takes the two limits alone.
    val pageMb = ImageProcessor.maxPoaFileSizeMb(false)
    val avatarMb = ImageProcessor.maxPoaFileSizeMb(true)
    val langs = vfJoinedWithOr(languages)
    return langs?.let { stringResource(R.string.didit_poa_rules_note, it, pageMb, avatarMb) }
        ?: stringResource(R.string.didit_poa_rules_note_any_language, pageMb, avatarMb)
}

/**
 * Failure page for a classified rejection: icon, title and description plus
 * the retry and secondary actions.
 */
@Composable
private fun Rejection(
    page: PoaPage,
    rejection: PoaRejection,
    header: @Composable () -> Unit,
    actions: PoaActions,
) {
    // The Android context is needed because ErrorMapping resolves text from a Context, not through
    // stringResource.
    val context = LocalContext.current
    // The company name is inserted into the type, language and name descriptions.
    val brand = vfCompany()
    val retryLabel = stringResource(R.string.didit_poa_upload_another)
    val retry = actions.chooseAnother
    val secondary = actions.showAccepted
    // Each kind yields an icon, a title and a body, unpacked from a Triple for the shared
    // VfAlertBody below.
    val (icon, title, body) = when (rejection.kind) {
        PoaRejectionKind.NOT_ACCEPTED -> Triple(
            R.drawable.didit_ic_flow_file_search,
            stringResource(R.string.didit_poa_rej_type_title),
            stringResource(R.string.didit_poa_rej_type_desc, brand),
        )
        PoaRejectionKind.NO_ADDRESS -> Triple(
            R.drawable.didit_ic_flow_map_pin,
            stringResource(R.string.didit_poa_rej_address_title),
            stringResource(R.string.didit_poa_rej_address_desc),
        )
        PoaRejectionKind.LANGUAGE -> {
            // If vfJoinedWithOr returns null, the generic language message is shown, and that one
            // has no brand argument.
            val inConsole = vfJoinedWithOr(page.languages)
                ?.let { stringResource(R.string.didit_poa_rej_language_desc, brand, it) }
                ?: stringResource(R.string.didit_poa_rej_language_desc_any)
            Triple(R.drawable.didit_ic_vf_languages, stringResource(R.string.didit_poa_rej_language_title), inConsole)
        }
        PoaRejectionKind.COUNTRY -> {
            // The description names the page's country when there is one, and uses the generic
            // wording when the country is null.
            val inConsole = page.country?.let {
                stringResource(R.string.didit_poa_rej_country_desc, it.name)
            } ?: stringResource(R.string.didit_poa_rej_country_desc_any)
            Triple(R.drawable.didit_ic_vf_flag, stringResource(R.string.didit_poa_rej_country_title), inConsole)
        }
        PoaRejectionKind.NAME -> Triple(
            R.drawable.didit_ic_vf_user,
            stringResource(R.string.didit_poa_rej_name_title),
            stringResource(R.string.didit_poa_rej_name_desc, brand),
        )
        PoaRejectionKind.UNREADABLE -> Triple(
            R.drawable.didit_ic_vf_scan,
            stringResource(R.string.didit_poa_rej_unreadable_title),
            stringResource(R.string.didit_poa_rej_unreadable_desc),
        )
        // Checks are tried in order. A printed expiration wins even when a window is set. Next, a
        // positive maxAge gives a dated message: for example, maxAge 6 gives the cutoff PoaRules
        // computes from page.today and 6 months, formatted in the SDK locale. A maxAge of null or
        // 0 or less gives the undated message.
        PoaRejectionKind.TOO_OLD -> {
            // Name the cutoff date computed from the maximum document age.
            val maxAge = rejection.maxAgeMonths
            // A printed-expiration rejection gets its own message instead of
            // a cutoff date.
            val inConsole = when {
                rejection.printedExpiration ->
                    stringResource(R.string.didit_error_poa_document_expired_printed)
                maxAge != null && maxAge > 0 ->
                    stringResource(
                        R.string.didit_poa_rej_old_desc,
                        PoaRules.formatDate(PoaRules.cutoffDate(maxAge, page.today), DiditSdk.sdkLocale),
                    )
                // Without a window, no cutoff date can be named.
                else -> stringResource(R.string.didit_poa_rej_old_desc_any)
            }
            Triple(R.drawable.didit_ic_vf_calendar, stringResource(R.string.didit_poa_rej_old_title), inConsole)
        }
        // Other reasons use the mapped error message and description.
        PoaRejectionKind.OTHER -> Triple(
            R.drawable.didit_ic_flow_file_search,
            ErrorMapping.getErrorMessage(context, rejection.code),
            ErrorMapping.getErrorDescription(context, rejection.code),
        )
    }
    // The first button is always present and its label depends on the kind. The second comes from
    // the when below, and listOfNotNull drops it when that when yields null, leaving a single
    // button.
    VfScreen(header, listOfNotNull(
        when (rejection.kind) {
            PoaRejectionKind.NO_ADDRESS -> VfAction(
                stringResource(R.string.didit_poa_upload_another_page),
                onClick = retry,
            )
            PoaRejectionKind.UNREADABLE -> VfAction(
                stringResource(R.string.didit_poa_upload_again),
                onClick = retry,
            )
            else -> VfAction(retryLabel, onClick = retry)
        },
        when (rejection.kind) {
            // A country rejection offers a country change only when one is allowed. Otherwise it
            // gets no second button, not even the accepted-list link.
            PoaRejectionKind.COUNTRY ->
                if (page.canChangeCountry) {
                    VfAction(
                        stringResource(R.string.didit_poa_change_country),
                        style = FlowButtonKind.QUIET,
                        onClick = actions.changeCountry,
                    )
                } else {
                    null
                }
            // Too-old rejections get only the retry button.
            PoaRejectionKind.TOO_OLD -> null
            else -> VfAction(
                stringResource(R.string.didit_poa_see_accepted),
                style = FlowButtonKind.QUIET,
                onClick = secondary,
            )
        },
    )) {
        // Every rejection uses the REVIEW tone. Only the icon and texts vary by kind.
        VfAlertBody(
            icon = icon,
            tone = FlowMarkTone.REVIEW,
            title = title,
            body = body,
        )
    }
}

/**
 * Bottom sheet listing the accepted document types and their subtypes with
 * the recency windows.
 */
@Composable
fun PoaAcceptedSheet(
    types: List<POADocumentType>,
    ageMonths: (POADocumentType) -> Int?,
    subtypesConfig: Map<String, PoaSubtypeConfig>,
    languages: List<String>,
    onDismiss: () -> Unit,
) {
    // The sheet's visibility is up to the caller. onDismiss is wired both to the sheet's dismiss
    // request and to the header's close control.
    SdkBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = FlowColors.current.surface,
    ) {
        PoaAcceptedList(types, ageMonths, subtypesConfig, languages, onDismiss)
    }
}

/** Body of [PoaAcceptedSheet]. */
@Composable
fun PoaAcceptedList(
    types: List<POADocumentType>,
    ageMonths: (POADocumentType) -> Int?,
    subtypesConfig: Map<String, PoaSubtypeConfig>,
    languages: List<String>,
    onDismiss: () -> Unit,
) {
    // Sorts the subtype names by the SDK locale's collation.
    val collator = remember {
        // remember has no key, so the collator keeps the locale it read at first composition for
        // as long as this list stays in composition.
        Collator.getInstance(DiditSdk.sdkLocale)
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title and the language note sit outside the scrolling column, so they stay in place
        // while the type lists scroll.
        FlowSheetHeader(title = stringResource(R.string.didit_poa_accepted_title), onDismiss = onDismiss)
        // One language note above all the lists.
        VfSmall(
            vfJoinedWithOr(languages)?.let { stringResource(R.string.didit_poa_accepted_desc, it) }
                ?: stringResource(R.string.didit_poa_accepted_desc_any_language),
            modifier = Modifier.padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 8.dp),
        )
        // Only this inner column scrolls. Its bottom padding keeps the final note clear of the
        // sheet edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, top = 0.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Each requested type gets a label built from its display name and its recency window,
            // joined with " · ", followed by its subtype list. The type's window is also passed to
            // every row.
            types.forEach { requested ->
                val months = ageMonths(requested)
                // For example, a type with a 3-month window reads as its name, then " · ", then
                // the plural for 3 months.
                VfLabel(
                    listOf(
                        stringResource(requested.displayNameResId),
                        windowText(months),
                    ).joinToString(" · "),
                    modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
                )
                // Subtypes explicitly disabled in the config are hidden; all
                // others stay listed.
                val visible = PoaSubtypes.labelsFor(requested)
                    .filter { subtypesConfig[it.key]?.enabled != false }
                    .map { (key, label) -> stringResource(label) to subtypesConfig[key]?.maxAgeMonths }
                    .sortedWith { a, b -> collator.compare(a.first, b.first) }
                // The keys are compared by equality. visible is a new list on each composition,
                // but its Pair contents compare structurally, so the row builder is rebuilt only
                // when names, windows or months change. A subtype with no config entry keeps it,
                // because enabled != false is true for a null, so only an explicit false hides a
                // subtype. The rows are sorted by localized label using the collator, not by key.
                val rows = remember<VfListScope.() -> Unit>(visible, months) {
                    { visible.forEach { (name, rowMonths) ->
                        row { PoaAcceptedListItem(name, rowMonths, months) }
                    } }
                }
                // The second argument is passed positionally as true.
                VfList(Modifier, true, content = rows)
            }
            // The closing note follows all the type lists inside the scroll area.
            VfSmall(
                stringResource(R.string.didit_poa_not_accepted_note),
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}

/**
 * Recency window label: the month count for a known window, the "any" wording
 * otherwise.
 */
@Composable
internal fun windowText(months: Int?): String =
    if (months == null || months < 0) {
        // A null or negative month count means there is no window, so the any wording is used.
        stringResource(R.string.didit_poa_window_any)
    } else {
        // The count is both the plural quantity and the format argument. For example, 3 picks the
        // form for 3 and prints 3. Zero is not treated as "any" and takes the plural form for 0.
        pluralStringResource(R.plurals.didit_poa_window_months, months, months)
    }
