/*
 * Renders the investigator page and chooses its screen from the controller's state: a loader, an
 * expired notice, a retryable error, or, once a payload is ready, a request thread or a decision
 * to contest. The whole page runs inside a language override taken from the link or payload, so
 * copy, locale-based date formatting and layout direction follow that language rather than the
 * host app's. The controller holds the form state: each recomposition snapshots it into an
 * InvestigatorForm, and user input flows back through the InvestigatorActions lambdas. Photo
 * picking goes through a bottom sheet offering camera or gallery; files are read on the IO
 * dispatcher and then handed to the controller. Server timestamps are shown through two formatters
 * that fall back to the raw string when parsing fails.
 */
package me.didit.sdk.features.investigator.ui

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.text.format.DateFormat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.os.ConfigurationCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.didit.sdk.R
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.core.utils.DiditFileProvider
import me.didit.sdk.core.utils.openInBrowser
import me.didit.sdk.features.investigator.FormError
import me.didit.sdk.features.investigator.InvestigatorController
import me.didit.sdk.features.investigator.InvestigatorDecision
import me.didit.sdk.features.investigator.InvestigatorLink
import me.didit.sdk.features.investigator.InvestigatorPayload
import me.didit.sdk.features.investigator.InvestigatorPhoto
import me.didit.sdk.features.investigator.InvestigatorRequest
import me.didit.sdk.features.investigator.InvestigatorState
import me.didit.sdk.features.investigator.fillCopy
import me.didit.sdk.features.signature.parseServerTime
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.VfAction
import me.didit.sdk.ui.components.VfHead
import me.didit.sdk.ui.components.VfLabel
import me.didit.sdk.ui.components.VfLoader
import me.didit.sdk.ui.components.VfNote
import me.didit.sdk.ui.components.VfScreen
import me.didit.sdk.ui.components.VfSmall
import me.didit.sdk.ui.flow.ErrorConfig
import me.didit.sdk.ui.screens.VerificationErrorScreen
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Suppress("FunctionName")
@Composable
internal fun InvestigatorPage(
    controller: InvestigatorController,
    onClose: () -> Unit,
) {
    // State and link are read on each recomposition, so the branch below changes whenever the
    // controller replaces its state.
    val state = controller.state
    val link = controller.link
    // The payload exists only in Ready. While loading or failed, the page language can come from
    // the link alone.
    val payload = (state as? InvestigatorState.Ready)?.payload
    // Apply the requested language for the page, independent of the host app.
    InvestigatorLanguage(pageLanguage(link, payload)) {
        when (state) {
            InvestigatorState.Loading -> VfScreen(
                header = { InvestigatorBar(onClose) },
                actions = emptyList(),
                center = true,
            ) { VfLoader() }
            InvestigatorState.Unavailable -> VfScreen(
                header = { InvestigatorBar(onClose) },
                actions = emptyList(),
                center = true,
            ) {
                VfHead(
                    stringResource(R.string.didit_investigator_expired_title),
                    stringResource(R.string.didit_investigator_expired_desc),
                )
            }

            // Retry calls controller.load. The method reference is remembered per controller so
            // the error screen gets the same lambda on each recomposition.
            InvestigatorState.Failed -> VerificationErrorScreen(
                errorConfig = ErrorConfig(
                    stringResource(R.string.didit_investigator_error_title),
                    stringResource(R.string.didit_investigator_error_description),
                    isRetryable = true,
                ),
                onRetry = remember(controller) { controller::load },
                onExit = onClose,
                exitText = stringResource(R.string.didit_common_close),
            )
            is InvestigatorState.Ready -> {
                // Only a request carries maxFiles; a decision falls back to 1. The same value
                // picks the single or multiple gallery picker and caps controller.addPhotos.
                val photoSource = rememberPhotoSource(
                    controller = controller,
                    max = (state.payload as? InvestigatorRequest)?.maxFiles ?: 1,
                )
                // The context captured here may be the language-wrapped one from
                // InvestigatorLanguage, and the browser lambda is remembered per context.
                val ctx = LocalContext.current
                InvestigatorContent(
                    payload = state.payload,
                    form = InvestigatorForm(
                        text = controller.text,
                        photos = controller.photos,
                        photoError = controller.photoError,
                        error = controller.error,
                        isSending = controller.isSending,
                    ),
                    actions = InvestigatorActions(
                        close = onClose,
                        updateText = remember(controller) { controller::updateText },
                        addPhoto = photoSource,
                        removePhoto = remember(controller) { controller::removePhoto },
                        send = remember(controller) { controller::send },
                        redoSteps = remember(ctx) {
                            { url -> openInBrowser(ctx, url, "Investigator") }
                        },
                    ),
                )
            }
        }
    }
}

/**
 * Routes by payload type; both screens get the same form snapshot and action set.
 */
@Composable
internal fun InvestigatorContent(
    payload: InvestigatorPayload,
    form: InvestigatorForm,
    actions: InvestigatorActions,
) {
    when (payload) {
        is InvestigatorRequest -> RequestScreen(payload, form, actions)
        is InvestigatorDecision -> DecisionScreen(payload, form, actions)
    }
}

/**
 * The link's language is tried before the payload's. Each code is tried whole, then by the part
 * before "-": "pt-BR" falls back to "pt" if the full code is unknown. A link code that fails both
 * lookups passes over to the payload's. Returns null when nothing matches, which leaves the page
 * in the host's language.
 */
fun pageLanguage(link: InvestigatorLink, payload: InvestigatorPayload?): SupportedLanguage? {
    return listOfNotNull(link.language, payload?.language)
        .firstNotNullOfOrNull { code ->
            SupportedLanguage.fromCode(code) ?: SupportedLanguage.fromCode(code.substringBefore("-"))
        }
}

/**
 * Override the resolved [LocalContext], [LocalConfiguration] and layout direction for [language], so the
 * page's copy renders in that language and direction regardless of the host app's. The returned resources
 * resolve against the language's locale without rewriting the process-wide default. Renders [content]
 * unchanged when there's no language.
 */
@Composable
private fun InvestigatorLanguage(
    language: SupportedLanguage?,
    content: @Composable () -> Unit,
) {
    // With no language there is no override, and the host's context, configuration and direction
    // are used as is.
    if (language == null) {
        content()
        return
    }
    val base = LocalContext.current
    // Rebuilt only when the language or base context changes. Copying the base configuration and
    // calling createConfigurationContext yields localized resources while the base context's own
    // configuration stays untouched.
    val context = remember(language, base) {
        val config = Configuration(base.resources.configuration).apply { setLocale(language.locale) }
        val localized = base.createConfigurationContext(config)
        val resources = localized.resources
        // Only getResources is redirected. Every other Context call, such as packageName or
        // cacheDir used by the photo source, still goes to the base context.
        object : ContextWrapper(base) {
            override fun getResources(): Resources = resources
        }
    }
    // LocalConfiguration comes from the localized resources, so currentLocale() below returns the
    // page language's locale, and date formatting follows it.
    CompositionLocalProvider(
        LocalContext provides context,
        LocalConfiguration provides context.resources.configuration,
        LocalLayoutDirection provides if (language.isRtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
        content = content,
    )
}

@Composable
private fun RequestScreen(
    request: InvestigatorRequest,
    form: InvestigatorForm,
    actions: InvestigatorActions,
) {
    // Reads the locale from LocalConfiguration, which is the overridden one when a page language
    // is set.
    val locale = currentLocale()
    val org = request.organizationName
    val redo = request.continueUrl?.takeIf { Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(it) }
    val sendAction = VfAction(
        label = stringResource(R.string.didit_investigator_send),
        loading = form.isSending,
        onClick = actions.send,
    )
    // With a redo link, "Redo these steps" comes first and sending turns into a secondary action.
    val actionRow = if (redo != null) {
        // There are four cases. With redo and reply, the row is [redo, secondary send]. With redo
        // only, the null entry is dropped by listOfNotNull, leaving [redo]. With reply only, the
        // row is [primary send]. With neither, the row is empty.
        listOfNotNull(
            VfAction(stringResource(R.string.didit_investigator_redo_steps)) { actions.redoSteps(redo) },
            if (request.canReply) {
                VfAction(
                    label = sendAction.label,
                    style = FlowButtonKind.SECONDARY,
                    loading = sendAction.loading,
                    onClick = sendAction.onClick,
                )
            } else {
                null
            },
        )
    } else if (request.canReply) {
        listOf(sendAction)
    } else {
        emptyList()
    }
    VfScreen(header = { InvestigatorBar(actions.close) }, actions = actionRow) {
        InvestigatorBrand(
            name = org,
            subtitle = stringResource(R.string.didit_investigator_message_about),
        )
        // The intro copy comes from the server with an "organization" placeholder, filled with the
        // organization name.
        VfHead(
            title = stringResource(R.string.didit_investigator_has_question, org),
            description = fillCopy(request.copy["intro"], mapOf("organization" to org)),
            smallTitle = true,
        )
        // A polite live region lets screen readers announce these notes when they appear, such as
        // the send error after a failed send.
        Column(
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Send error and status notes above the messages.
            if (form.error == FormError.SEND) {
                VfNote(
                    stringResource(R.string.didit_investigator_send_error_kept),
                    icon = R.drawable.didit_ic_flow_alert,
                    tone = FlowMarkTone.BAD,
                )
            }
            RequestStatusNote(request, locale)
            if (redo != null) {
                VfNote(
                    stringResource(R.string.didit_investigator_redo_steps_description),
                    icon = R.drawable.didit_ic_flow_rotate_cw,
                    tone = FlowMarkTone.REVIEW,
                )
            }
        }
        // A null message list is treated as empty, and the thread column is then skipped.
        val messages = request.messages.orEmpty()
        if (messages.isNotEmpty()) {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                messages.forEach { message ->
                    val fromMe = message.author == "person"
                    // The "person" author is the user: shown as "you" and drawn as their own
                    // bubble. "agent" shows the organization name, and any other value is labelled
                    // as system.
                    val author = when (message.author) {
                        "person" -> stringResource(R.string.didit_investigator_you)
                        "agent" -> org
                        else -> stringResource(R.string.didit_investigator_system)
                    }
                    MessageBubble(
                        author = author,
                        time = formatMessageTime(message.createdAt, locale),
                        text = message.text,
                        attachments = message.attachments.orEmpty().map { it.name },
                        mine = fromMe,
                    ) {
                        RequestMessageContent(
                            fromMe = fromMe,
                            message = message,
                            organizationName = org,
                        )
                    }
                }
            }
        }
        // The reply field and photo picker appear only while replies are allowed. Without them,
        // the send action is also absent from the action row.
        if (request.canReply) {
            // The same max length bounds the field and the controller's updateText. The remembered
            // lambda is rebuilt when actions or the request change, so a new limit takes effect.
            MessageField(
                label = stringResource(R.string.didit_investigator_message_label),
                value = form.text,
                maxLength = request.maxTextLength,
                errorMessage = if (form.error == FormError.MISSING) {
                    stringResource(R.string.didit_investigator_empty_error)
                } else {
                    null
                },
                enabled = !form.isSending,
                onValueChange = remember(actions, request) {
                    { text -> actions.updateText(text, request.maxTextLength) }
                },
            )
            PhotoField(
                photos = form.photos,
                maxCount = request.maxFiles,
                enabled = !form.isSending,
                error = form.photoError,
                showHint = true,
                onAdd = actions.addPhoto,
                onRemove = actions.removePhoto,
            )
        }
    }
}

/**
 * Only the first matching branch shows, so order matters. "answered" and "closed" win even when
 * replies are off. "overdue" with replies off gives "no more replies". An open request with
 * replies and a deadline shows the deadline. With replies on, no deadline and any other status,
 * nothing is shown.
 */
@Composable
private fun RequestStatusNote(request: InvestigatorRequest, locale: java.util.Locale) {
    when {
        request.status == "answered" -> VfNote(
            stringResource(R.string.didit_investigator_answered, request.organizationName),
            icon = R.drawable.didit_ic_vf_check_circle,
            tone = FlowMarkTone.OK,
        )
        request.status == "closed" -> VfNote(
            stringResource(R.string.didit_investigator_closed),
            icon = R.drawable.didit_ic_vf_check_circle,
        )
        request.status == "overdue" && request.canReply -> VfNote(
            stringResource(R.string.didit_investigator_overdue),
            icon = R.drawable.didit_ic_flow_clock,
            tone = FlowMarkTone.REVIEW,
        )
        !request.canReply -> VfNote(stringResource(R.string.didit_investigator_no_more_replies))
        // The deadline copy has a "date" placeholder, filled with the long-date, short-time form
        // from formatDateTime.
        request.deadlineAt != null -> VfNote(
            text = fillCopy(
                request.copy["deadline"],
                mapOf("date" to formatDateTime(request.deadlineAt, locale)),
            ),
            icon = R.drawable.didit_ic_flow_clock,
        )
    }
}

@Composable
private fun DecisionScreen(
    decision: InvestigatorDecision,
    form: InvestigatorForm,
    actions: InvestigatorActions,
) {
    val locale = currentLocale()
    val org = decision.organizationName
    // The button label comes from the decision copy; while sending, the action shows as loading.
    val actionRow = if (decision.canContest) {
        // There is a single action, whose label is the server's "button" copy or blank if missing.
        // It is shown only when contesting is allowed.
        listOf(
            VfAction(
                label = decision.copy["button"].orEmpty(),
                loading = form.isSending,
            ) { actions.send() },
        )
    } else {
        emptyList()
    }
    VfScreen(header = { InvestigatorBar(actions.close) }, actions = actionRow) {
        InvestigatorBrand(
            name = org,
            subtitle = stringResource(R.string.didit_investigator_about_verification),
        )
        VfHead(
            title = stringResource(R.string.didit_investigator_decision_title),
            description = stringResource(R.string.didit_investigator_decision_desc, org),
            smallTitle = true,
        )
        // "WHY" inset panel: headline and reasons, then the server's change copy with a bulleted list.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(FlowColors.current.surface2, RoundedCornerShape(14.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            VfLabel(stringResource(R.string.didit_investigator_why))
            val contentStyle = FlowType.sheetText
            (listOf(decision.headline) + decision.reasons)
                .filter(String::isNotBlank)
                .forEach { text ->
                    Text(text = text, color = FlowColors.current.heading, style = contentStyle)
                }
            // The change copy and its bullets appear only when there is at least one item. A null
            // list counts as empty.
            val changes = decision.whatWouldChange.orEmpty()
            if (changes.isNotEmpty()) {
                Text(
                    text = decision.copy["change"].orEmpty(),
                    modifier = Modifier.padding(top = 4.dp),
                    color = FlowColors.current.heading,
                    style = contentStyle,
                )
                changes.forEach { item ->
                    Text(text = "• $item", color = FlowColors.current.heading, style = contentStyle)
                }
            }
            decision.decidedAt?.let { decidedAt ->
                VfSmall(stringResource(R.string.didit_investigator_decided_on, formatDateTime(decidedAt, locale)))
            }
        }
        // The "review asked" note depends only on a contest timestamp and shows even when
        // contesting is no longer allowed.
        decision.contest.contestedAt?.let { contestedAt ->
            VfNote(
                text = stringResource(
                    R.string.didit_investigator_review_asked,
                    formatDateTime(contestedAt, locale),
                    org,
                ),
                icon = R.drawable.didit_ic_vf_check_circle,
                tone = FlowMarkTone.OK,
            )
        }
        if (decision.canContest) {
            MessageField(
                label = stringResource(R.string.didit_investigator_view_label),
                value = form.text,
                maxLength = decision.contest.maxTextLength,
                errorMessage = if (form.error == FormError.MISSING) {
                    stringResource(R.string.didit_investigator_view_required)
                } else {
                    null
                },
                enabled = !form.isSending,
                onValueChange = remember(actions, decision) {
                    { text -> actions.updateText(text, decision.contest.maxTextLength) }
                },
            )
            // Here the send error sits below the text field, while the request screen shows it
            // above the messages.
            if (form.error == FormError.SEND) {
                VfNote(
                    stringResource(R.string.didit_investigator_send_error_view_kept),
                    icon = R.drawable.didit_ic_flow_alert,
                    tone = FlowMarkTone.BAD,
                )
            }
            // One photo at most, which matches the max of 1 that InvestigatorPage passes for
            // non-request payloads.
            PhotoField(
                photos = form.photos,
                maxCount = 1,
                enabled = !form.isSending,
                error = form.photoError,
                showHint = false,
                onAdd = actions.addPhoto,
                onRemove = actions.removePhoto,
            )
        }
    }
}

/**
 * Returns a lambda that only opens the source sheet. Camera and gallery both end in add(), which
 * reads the files on the IO dispatcher and passes them to controller.addPhotos with the same max.
 * The camera target path is held in rememberSaveable, so it survives activity recreation while the
 * camera app is in front.
 */
@Composable
private fun rememberPhotoSource(
    controller: InvestigatorController,
    max: Int,
): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The sheet flag uses plain remember, so an open sheet is not restored after recreation.
    var showsSheet by remember { mutableStateOf(false) }
    var cameraPath by rememberSaveable { mutableStateOf<String?>(null) }

    // Reads the photos off the main thread, then hands them to the controller.
    fun add(read: suspend () -> List<InvestigatorPhoto>) {
        // Launched in the composition's scope, so an unfinished read is cancelled if this
        // composable leaves the composition.
        scope.launch {
            controller.addPhotos(withContext(Dispatchers.IO) { read() }, max = max)
        }
    }

    val pickSingle = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) {
            add { InvestigatorPhotoStore.readSingle(context, uri) }
        }
    }
    // PickMultipleVisualMedia requires more than one item, so the limit is raised to at least 2.
    // This launcher is only used when max is above 1, and controller.addPhotos still applies the
    // real max.
    val pickMultiple = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(maxOf(max, 2)),
    ) { uris ->
        if (uris.isNotEmpty()) {
            add { InvestigatorPhotoStore.readMultiple(uris, context) }
        }
    }
    val camera = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { saved ->
        val file = cameraPath?.let(::File)
        // The path is cleared before reading so a later camera result cannot reuse this file. With
        // no saved path, the result is ignored.
        cameraPath = null
        if (file == null) return@rememberLauncherForActivityResult
        // The saved flag is passed along with the file, so the store handles a cancelled or failed
        // shot.
        add { InvestigatorPhotoStore.readCamera(saved, file) }
    }

    // Both pickers are limited to images; the multiple picker is used only when more than one
    // photo is allowed.
    fun pick() {
        val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        if (max > 1) {
            pickMultiple.launch(request)
        } else {
            pickSingle.launch(request)
        }
    }

    // Shoots into a cache file; falls back to the gallery when the camera can't be launched.
    fun takePicture() {
        // Each shot gets a new timestamped file under the cache directory. mkdirs is harmless when
        // the directory already exists.
        val dir = File(context.cacheDir, "didit-camera")
        dir.mkdirs()
        val file = File(dir, "photo-" + System.currentTimeMillis() + ".jpg")
        // The path is stored before launching because the result callback only receives a success
        // flag and finds the file through this path.
        cameraPath = file.path
        // Any exception from building the FileProvider URI or launching the camera clears the
        // pending path and opens the gallery instead.
        runCatching {
            camera.launch(FileProvider.getUriForFile(context, DiditFileProvider.authority(context.packageName), file))
        }.onFailure {
            cameraPath = null
            pick()
        }
    }

    // If camera permission is refused, the gallery opens instead, so the user still gets a way to
    // add a photo.
    val requestCamera = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            takePicture()
        } else {
            pick()
        }
    }
    if (showsSheet) {
        SdkBottomSheet(
            onDismissRequest = { showsSheet = false },
            fillMaxHeightFraction = 0.4f,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(DiditDimensions.spacingLG),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = stringResource(R.string.didit_questionnaire_file_select_source),
                    style = FlowType.sheetTitle,
                    color = ThemeManager.onBackground,
                    modifier = Modifier.padding(bottom = DiditDimensions.spacingMD),
                )
                SourceOption(stringResource(R.string.didit_questionnaire_file_upload_camera)) {
                    // The sheet is hidden before the camera, permission prompt or picker starts,
                    // so it is gone when the result returns.
                    showsSheet = false
                    if (context.hasCameraPermission()) {
                        takePicture()
                    } else {
                        requestCamera.launch(Manifest.permission.CAMERA)
                    }
                }
                SourceOption(stringResource(R.string.didit_questionnaire_file_upload_gallery)) {
                    showsSheet = false
                    pick()
                }
                Spacer(Modifier.height(DiditDimensions.spacingLG))
            }
        }
    }
    // Each call only raises the sheet flag; the choice made in the sheet decides which launcher
    // runs.
    return { showsSheet = true }
}

/**
 * A full-width text row whose whole area is clickable, used for the two source choices.
 */
@Composable
private fun SourceOption(
    label: String,
    onClick: () -> Unit,
) {
    Text(
        text = label,
        style = FlowType.lede,
        color = ThemeManager.onBackground,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = DiditDimensions.spacingMD),
    )
}

/**
 * Checked before the camera is chosen; only a missing permission triggers the runtime request.
 */
private fun Context.hasCameraPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
        PackageManager.PERMISSION_GRANTED

/**
 * Takes the configuration's first locale and falls back to the JVM default if the list is empty.
 */
@Composable
private fun currentLocale(): java.util.Locale {
    val configuration = LocalConfiguration.current
    return ConfigurationCompat.getLocales(configuration)[0] ?: java.util.Locale.getDefault()
}

/**
 * An unparseable value is returned as it is, so "soon" stays "soon", and null gives an empty
 * string. Otherwise the skeleton of day, short month, 24-hour hour and minutes is reordered to
 * suit the locale by getBestDateTimePattern.
 */
internal fun formatMessageTime(value: String?, locale: java.util.Locale): String {
    val millis = parseServerTime(value) ?: return value.orEmpty()
    val pattern = DateFormat.getBestDateTimePattern(locale, "dMMMHHmm")
    return SimpleDateFormat(pattern, locale).format(Date(millis))
}

/**
 * Same fallback as formatMessageTime, but with a long date and short time in the locale's own
 * format, as used for deadlines and decision times.
 */
internal fun formatDateTime(value: String?, locale: java.util.Locale): String {
    val millis = parseServerTime(value) ?: return value.orEmpty()
    return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.LONG, java.text.DateFormat.SHORT, locale)
        .format(Date(millis))
}
