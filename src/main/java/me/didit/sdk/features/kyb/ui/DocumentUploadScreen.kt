/*
 * Runs the KYB document upload step. A composable reads session data from the coordinator, works
 * out which required groups are still open, lets the user pick an image or PDF, and hands the
 * bytes to an upload routine. All per-screen state lives in a retained draft. Its MutableState
 * fields are passed one by one to the top-level helpers clearSelection, backToOverview and
 * doUpload, so those helpers change the same state the composable reads. An upload writes the
 * bytes to a temp file in the cache directory and calls the coordinator. It then shows the
 * server's document answer, marks groups complete locally, sets a filed-elsewhere notice or stores
 * an error. FiledElsewhereNotice draws the warning built from that notice.
 */
package me.didit.sdk.features.kyb.ui

import android.util.Log
import me.didit.sdk.models.kyb.KybDocumentUploadResponse
import me.didit.sdk.models.kyb.KybDocumentGroupStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import android.graphics.Bitmap
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.CompositionLocalProvider
import kotlinx.coroutines.launch
import java.io.File
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.newlyFiledDocumentGroup
import me.didit.sdk.features.kyb.satisfiedDocumentGroups
import me.didit.sdk.features.kyb.components.getDocumentGroupLabel
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.flow.rememberRetained
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.ThemeManager
import kotlin.math.min

/**
 * Upload step for the KYB documents flow.
 * Picks a group, opens the accepted-documents sheet, uploads, then shows the answer.
 */
@Composable
internal fun DocumentUploadScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    // Its coroutine context seeds the retained scope below. Uploads and the continue action run on
    // that retained scope, not on this one.
    val coroutineScope = rememberCoroutineScope()
    // The draft and its scope are retained so they outlive this composition.
    val retained = rememberRetained(coroutineScope.coroutineContext) { DocumentsDraft() }
    val draft = retained.value
    val scope = retained.scope

    val context = LocalContext.current
    // The three coordinator flows are collected as state, so any change to loading, error or
    // session data recomposes the screen.
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val sessionData by coordinator.sessionData.collectAsState()

    // Groups and per-subtype configuration from the session data.
    val requiredGroups = sessionData?.kybRequiredDocumentGroups ?: emptyList()
    // caps feeds both the accepted-documents sheet, which falls back to an empty config, and the
    // upload content. meta goes only to the content.
    val caps = sessionData?.kybDocumentSubtypeConfig
    val meta = sessionData?.kybDocumentRequirements
    // The company's country code.
    val countryCode = sessionData?.kybCompany?.countryCode
    // Per-group status map from the server. It keys the effect below and is the pre-upload
    // baseline that doUpload compares against.
    val groups = sessionData?.kybDocumentGroups

    // Delegates to the draft's state, so writes here and writes that doUpload makes through
    // draft.locallyCompleted change the same value.
    var locallyCompleted by draft.locallyCompleted

    // When the server's group counts change, drop the local completion marks.
    LaunchedEffect(groups) {
        // The check is against the map last recorded in the draft, not only against the effect
        // key. A relaunch whose counts equal the recorded ones keeps the local marks.
        if (draft.countsSeen != groups) {
            locallyCompleted = emptySet()
        }
        // Recorded whether or not the counts changed, so the next change is measured against these
        // counts.
        draft.countsSeen = groups
    }

    // Each var delegates to a MutableState held by the draft. The helpers below receive those same
    // state objects and write to them directly.
    var chosenGroup by draft.chosenGroup
    var showingUpload by draft.showingUpload
    var filedElsewhere by draft.filedElsewhere
    var uploadAnswer by draft.uploadAnswer
    var selectedFileData by draft.selectedFileData
    var selectedMimeType by draft.selectedMimeType
    var selectedFileType by draft.selectedFileType
    var selectedImage by draft.selectedImage
    // Client-side upload error so a file can be re-picked without dismissing the flow.
    // Server errors come from coordinator.errorMessage.
    var localUploadError by draft.localUploadError
    // These two flags use plain remember. Unlike the draft state, they reset when this composition
    // is recreated.
    var showPickerDialog by remember { mutableStateOf(false) }
    var showAcceptedDocuments by remember { mutableStateOf(false) }

    // The local error wins. The coordinator's message shows only while no local error is set.
    val uiError = localUploadError ?: errorMessage
    val groupCount = requiredGroups.size

    // Groups already satisfied on the server plus those completed locally.
    val completedGroupsNow = groups.satisfiedDocumentGroups(requiredGroups)
    // Example: required [A, B, C], server satisfies A, B completed locally: completed is {A, B}
    // and remaining is [C].
    val completedGroups = completedGroupsNow + locallyCompleted
    val remaining = requiredGroups.filter { it !in completedGroups }
    // Persist the user's group choice, but never keep one that the step is no longer
    // waiting for; default to the next remaining group.
    val activeGroup = chosenGroup.let { chosen ->
        if (chosen != null && chosen in remaining) chosen else remaining.firstOrNull()
    }
    // Needs a non-empty list, so a session with no required groups, or with no session data yet,
    // never counts as finished.
    val allGroupsDone = requiredGroups.isNotEmpty() && remaining.isEmpty()
    // -1 when no group is active, for example once every group is done.
    val activeGroupIndex = activeGroup?.let { requiredGroups.indexOf(it) } ?: -1
    val activeGroupLabel = activeGroup?.let { getDocumentGroupLabel(it) } ?: ""
    // A PDF never gets a preview bitmap, so its file type stands in for the image check.
    val hasFile = selectedImage != null || selectedFileType == FileTypeCategory.PDF

    // Clears the selection, the filed-elsewhere notice, and any surfaced error.
    fun clearSelection() = clearSelection(
        coordinator, draft.uploadAnswer, draft.selectedFileData, draft.selectedMimeType,
        draft.selectedFileType, draft.selectedImage, draft.localUploadError, draft.filedElsewhere,
    )

    // Returns to the group overview unless a request is running.
    fun backToOverview() {
        // Ignored while a request runs, so the selection and chosen group are not cleared under an
        // in-flight upload.
        if (isLoading) return
        clearSelection()
        chosenGroup = null
        showingUpload = false
    }

    // If every group is already covered on entry, advance.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per entry and uses the allGroupsDone value from the
        // first composition. If session data is still null then, nothing happens.
        if (allGroupsDone) coordinator.refreshDocumentsStep()
    }

    // Uploads the selected file for the active group off the composition.
    fun doUpload() = doUpload(
        activeGroup, groups, coordinator, scope, draft.selectedFileData, draft.selectedMimeType,
        draft.localUploadError, context, requiredGroups, draft.uploadAnswer, draft.locallyCompleted,
        draft.selectedFileType, draft.selectedImage, draft.filedElsewhere, draft.showingUpload, draft.chosenGroup,
    )

    // Photo picker
    val photoPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) {
            // Any exception from opening, reading or decoding becomes the local upload error
            // instead of propagating.
            try {
                val inputStream = context.contentResolver.openInputStream(uri)
                // A null stream leaves bytes null, and the pick is dropped without any error.
                val bytes = inputStream?.use { it.readBytes() }
                val bitmap = bytes?.let { ImageProcessor.decodeForPreview(it) }
                // Both checks matter: a file that reads but fails to decode leaves the previous
                // selection untouched.
                if (bytes != null && bitmap != null) {
                    // Picking a fresh document replaces any reviewed result, so dismiss it
                    // instead of leaving the user on the verification answer.
                    clearSelection()
                    selectedImage = bitmap
                    selectedFileData = bytes
                    // If the resolver reports no type, image/jpeg is assumed, which doUpload maps
                    // to a .jpg temp file.
                    selectedMimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
                    selectedFileType = FileTypeCategory.IMAGE
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[KybDocUpload] Photo picker error: ${e.message}")
                }
                // Only the error is set. Whatever was selected before stays selected.
                localUploadError =
                    context.getString(R.string.didit_kyb_documents_upload_error)
            }
        }
    }

    // Document picker for images and PDFs.
    val docPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) {
            try {
                // The resolver's MIME type, not the file name, decides how the bytes are treated.
                val mime = context.contentResolver.getType(uri)
                val inputStream = context.contentResolver.openInputStream(uri)
                // A null stream skips everything, including clearing the current selection.
                inputStream?.use { stream ->
                    val bytes = stream.readBytes()
                    // Picking a fresh document replaces any reviewed result, so dismiss it
                    // instead of leaving the user on the verification answer.
                    clearSelection()
                    when {
                        // PDFs store bytes and MIME type but no bitmap. hasFile relies on the PDF
                        // file type for them.
                        mime == "application/pdf" -> {
                            selectedFileData = bytes
                            selectedMimeType = mime
                            selectedFileType = FileTypeCategory.PDF
                        }
                        mime != null && mime.startsWith("image/") -> {
                            // A failed decode here leaves the selection empty, because it was
                            // already cleared above.
                            val bitmap = ImageProcessor.decodeForPreview(bytes)
                            if (bitmap != null) {
                                selectedImage = bitmap
                                selectedFileData = bytes
                                selectedMimeType = mime
                                selectedFileType = FileTypeCategory.IMAGE
                            }
                        }
                        // Other files are silently ignored.
                    }
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[KybDocUpload] Document picker error: ${e.message}")
                }
                localUploadError =
                    context.getString(R.string.didit_kyb_documents_upload_error)
            }
        }
    }

    // Accepted-documents sheet.
    if (showAcceptedDocuments) {
        val sheetLayoutDirection = LocalLayoutDirection.current
        val sheetConfig = LocalConfiguration.current
        // Example: screenHeightDp 800 gives min(700, 752) = 700dp. 600 gives 552dp. Very small
        // heights clamp to 0.
        val sheetMaxHeight = min(700, sheetConfig.screenHeightDp - 48).coerceAtLeast(0).dp
        SdkBottomSheet(
            onDismissRequest = { showAcceptedDocuments = false },
            modifier = Modifier.heightIn(max = sheetMaxHeight),
            containerColor = FlowColors.current.surface,
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            scrim = 0.36f,
        ) {
            // Re-provides the layout direction read outside the sheet, so the sheet content
            // follows the screen's direction.
            CompositionLocalProvider(LocalLayoutDirection provides sheetLayoutDirection) {
                DocumentUploadSheetContent(
                    onClose = { showAcceptedDocuments = false },
                    subtypeConfig = caps.orEmpty(),
                    companyCountryCode = countryCode,
                    context = context,
                    sessionData = sessionData,
                )
            }
        }
    }

    // Copied to a local val so the smart cast on documentAnswer holds and onContinue captures this
    // exact response.
    val response = uploadAnswer
    // The answer screen replaces the upload content whenever the stored response has a document
    // answer. doUpload stores a response only for needs-replacement or no-uploads-left answers.
    if (response?.documentAnswer != null) {
        // onUpload calls clearSelection, which also drops the stored response, so the screen
        // returns to the upload content behind the picker dialog.
        KybDocumentAnswerScreen(
            answer = response.documentAnswer,
            currentStep = currentStep,
            totalSteps = totalSteps,
            onUpload = {
                clearSelection()
                showPickerDialog = true
            },
            onSeeAccepted = { showAcceptedDocuments = true },
            onContinue = { scope.launch { coordinator.continueAfterDocumentAnswer(response) } },
            onClose = onClose,
        )
    } else {
        ScreenContainer(modifier = Modifier.fillMaxSize()) {
            // onChooseGroup sets chosenGroup, but activeGroup follows that choice only while the
            // group is still in remaining.
            DocumentUploadContent(
                currentStep = currentStep,
                totalSteps = totalSteps,
                isLoading = isLoading,
                selectedGroup = activeGroup,
                selectedGroupLabel = activeGroupLabel,
                requiredGroups = requiredGroups,
                remainingGroups = remaining,
                completedGroups = completedGroups,
                requirements = meta,
                subtypeConfig = caps,
                companyCountryCode = countryCode,
                showingUpload = showingUpload,
                filedElsewhere = filedElsewhere,
                hasFile = hasFile,
                uiError = uiError,
                groupCount = groupCount,
                groupIndex = activeGroupIndex,
                allGroupsDone = allGroupsDone,
                onClose = onClose,
                onChooseGroup = { group ->
                    chosenGroup = group
                    showingUpload = true
                },
                onBackToOverview = { backToOverview() },
                onShowAcceptedDocuments = { showAcceptedDocuments = true },
                onPick = { showPickerDialog = true },
                onUpload = { doUpload() },
            )
        }
    }

    // Pick-source dialog: photo gallery or file.
    if (showPickerDialog) {
        // Both buttons close the dialog first. Confirm opens the image-only content picker.
        // Dismiss opens the document picker limited to JPEG, PNG, WebP and PDF.
        SdkAlertDialog(
            onDismissRequest = { showPickerDialog = false },
            title = {
                Text(
                    stringResource(R.string.didit_kyb_documents_select_source),
                    fontWeight = FontWeight.Bold,
                    color = ThemeManager.primary,
                )
            },
            text = null,
            confirmButton = {
                TextButton(onClick = {
                    showPickerDialog = false
                    photoPicker.launch("image/*")
                }) {
                    Text(stringResource(R.string.didit_kyb_documents_photo_gallery))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPickerDialog = false
                    docPicker.launch(arrayOf("image/jpeg", "image/png", "image/webp", "application/pdf"))
                }) {
                    Text(stringResource(R.string.didit_kyb_documents_pick_file))
                }
            },
        )
    }
}

/**
 * Shows a warning row for an upload that did not complete the requested group. When the document
 * landed in a different group, the text names both groups. Otherwise it says the document does not
 * match the requested group. It then lists the accepted subtypes when there are any, and adds the
 * choose-another-group hint when asked.
 */
@Composable
fun FiledElsewhereNotice(
    notice: FiledElsewhere,
    acceptedSubtypes: List<String>,
    showChooseAnotherGroup: Boolean,
) {
    val requested = getDocumentGroupLabel(notice.requestedGroup)
    // A filed group equal to the requested one counts as absent, so the notice falls back to the
    // not-matching text.
    val filedGroup = notice.filedGroup?.takeIf { it != notice.requestedGroup }
    val filedText = filedGroup?.let {
        stringResource(
            R.string.didit_kyb_documents_filed_under_other_group,
            getDocumentGroupLabel(it),
            requested,
        )
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                DiditColors.warning.copy(alpha = 0.1f),
                RoundedCornerShape(ThemeManager.radiusButton),
            )
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = DiditColors.warning,
        )
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = filedText
                    ?: stringResource(R.string.didit_kyb_documents_not_matching_group, requested),
                color = ThemeManager.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (acceptedSubtypes.isNotEmpty()) {
                Text(
                    "${stringResource(R.string.didit_kyb_documents_accepted_any_one)}: " +
                        acceptedSubtypes.joinToString(", "),
                    color = ThemeManager.secondary,
                    fontSize = 12.sp,
                )
            }
            // Hint that another group can be chosen.
            if (showChooseAnotherGroup) {
                Text(
                    stringResource(R.string.didit_kyb_documents_choose_another_group),
                    color = ThemeManager.secondary,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

// Clears the selection, the filed-elsewhere notice, and any surfaced error.
internal fun clearSelection(
    coordinator: KybCoordinator,
    uploadAnswer: MutableState<KybDocumentUploadResponse?>,
    selectedFileData: MutableState<ByteArray?>,
    selectedMimeType: MutableState<String?>,
    selectedFileType: MutableState<FileTypeCategory?>,
    selectedImage: MutableState<Bitmap?>,
    localUploadError: MutableState<String?>,
    filedElsewhere: MutableState<FiledElsewhere?>,
) {
    // Resets every piece of draft state that a pick or an upload answer sets, then clears the
    // coordinator's error. The chosen group and showingUpload are left unchanged.
    uploadAnswer.value = null
    selectedFileData.value = null
    selectedMimeType.value = null
    selectedFileType.value = null
    selectedImage.value = null
    localUploadError.value = null
    filedElsewhere.value = null
    coordinator.clearError()
}

// Returns to the group overview unless a request is running (the screen's handler, lifted for its
// split pieces).
internal fun backToOverview(
    isLoading: State<Boolean>,
    coordinator: KybCoordinator,
    uploadAnswer: MutableState<KybDocumentUploadResponse?>,
    selectedFileData: MutableState<ByteArray?>,
    selectedMimeType: MutableState<String?>,
    selectedFileType: MutableState<FileTypeCategory?>,
    selectedImage: MutableState<Bitmap?>,
    localUploadError: MutableState<String?>,
    filedElsewhere: MutableState<FiledElsewhere?>,
    chosenGroup: MutableState<String?>,
    showingUpload: MutableState<Boolean>,
) {
    // Reads the loading state at call time. The steps match the screen's local handler, with all
    // state passed in explicitly.
    if (isLoading.value) return
    clearSelection(coordinator, uploadAnswer, selectedFileData, selectedMimeType, selectedFileType, selectedImage, localUploadError, filedElsewhere)
    chosenGroup.value = null
    showingUpload.value = false
}

// Uploads the selected file for the active group off the composition.
internal fun doUpload(
    activeGroup: String?,
    groups: Map<String, KybDocumentGroupStatus>?,
    coordinator: KybCoordinator,
    scope: CoroutineScope,
    selectedFileData: MutableState<ByteArray?>,
    selectedMimeType: MutableState<String?>,
    localUploadError: MutableState<String?>,
    context: Context,
    requiredGroups: List<String>,
    uploadAnswer: MutableState<KybDocumentUploadResponse?>,
    locallyCompleted: MutableState<Set<String>>,
    selectedFileType: MutableState<FileTypeCategory?>,
    selectedImage: MutableState<Bitmap?>,
    filedElsewhere: MutableState<FiledElsewhere?>,
    showingUpload: MutableState<Boolean>,
    chosenGroup: MutableState<String?>,
) {
    // Returns silently unless both bytes and MIME type are set. Every pick path sets the two
    // together.
    val fileData = selectedFileData.value ?: return
    val mimeType = selectedMimeType.value ?: return
    // Both error sources are cleared before the request, so an earlier message does not stay on
    // screen during it.
    coordinator.clearError()
    localUploadError.value = null
    // Group counts before this upload, to find where the document was filed.
    val previousCounts = groups
    scope.launch {
        var createdTemp: File? = null
        try {
            // Write to cache dir for upload
            val ext = when {
                mimeType.contains("pdf") -> ".pdf"
                mimeType.contains("png") -> ".png"
                mimeType.contains("webp") -> ".webp"
                else -> ".jpg"
            }
            // createdTemp is set as soon as the file exists, so the catch block can delete it even
            // if writing the bytes fails.
            val tempFile = File.createTempFile("kyb_doc_", ext, context.cacheDir).also { createdTemp = it }
            tempFile.writeBytes(fileData)
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[KybDocUpload] Uploading file: ${tempFile.name}, size=${tempFile.length()}, mime=$mimeType")
            }
            // The requested group is sent with the file. activeGroup may be null if no group
            // remains.
            coordinator.uploadDocuments(listOf(tempFile), activeGroup)
                .onSuccess { resp ->
                    // Result state: a needs_replacement mismatch or no uploads left.
                    // Show the answer and leave the selected file intact so
                    // "Choose another document" can replace it.
                    if (resp.documentAnswer != null &&
                        (resp.documentAnswer.needsReplacement ||
                            resp.documentAnswer.noUploadsLeft)
                    ) {
                        uploadAnswer.value = resp
                        tempFile.delete()
                        return@onSuccess
                    }
                    // The group map from the response. Null means the server sent none, and the
                    // pre-upload counts are used instead.
                    val carried = resp.documentGroups
                    // Fresh completion without document_groups in the response: mark the
                    // group the document was filed under, or else the requested group when
                    // the answer covers it, so it renders checked at once.
                    val filedUnder = resp.documentAnswer?.filedUnder
                    // Example: user requested A, the answer says filedUnder B, and no map came
                    // back. B is marked complete locally, A stays open and receives the
                    // filed-elsewhere notice below.
                    if (carried == null && filedUnder != null) {
                        locallyCompleted.value = locallyCompleted.value + filedUnder
                    } else if (carried == null && activeGroup != null &&
                        (resp.documentAnswer?.coversRequestedGroup != false)
                    ) {
                        // Using != false makes a missing answer or a null flag count as covering
                        // the requested group.
                        locallyCompleted.value = locallyCompleted.value + activeGroup
                    }
                    // Success: drop the selection so the dropzone reappears and the user
                    // can add another/different document.
                    clearSelection(coordinator, uploadAnswer, selectedFileData, selectedMimeType, selectedFileType, selectedImage, localUploadError, filedElsewhere)
                    // Clearing chosenGroup makes the screen fall back to the next remaining group.
                    showingUpload.value = false
                    chosenGroup.value = null
                    // The response's groups win over the counts seen before the upload.
                    val done = (carried ?: groups).satisfiedDocumentGroups(requiredGroups) + locallyCompleted.value
                    // Built only when the requested group is still open. It prefers the answer's
                    // filedUnder and otherwise diffs the old and new counts.
                    if (activeGroup != null && activeGroup !in done) {
                        val filed = resp.documentAnswer?.filedUnder
                            ?: newlyFiledDocumentGroup(previousCounts, carried)
                        filedElsewhere.value = FiledElsewhere(activeGroup, filed)
                    }
                    // Still on this step with every group covered: refresh to advance.
                    if ((resp.nextStep == null || resp.nextStep == SessionCurrentStep.KYB_DOCUMENTS.value) &&
                        requiredGroups.isNotEmpty() && requiredGroups.all { it in done }
                    ) {
                        coordinator.refreshDocumentsStep()
                    }
                }
                .onFailure { error ->
                    // If the requested group is already satisfied on the server, treat
                    // the upload as done instead of showing an error.
                    val latest = coordinator.getSessionStepData()?.kybDocumentGroups
                    // If the group is satisfied there, the screen resets as after a success. No
                    // local mark is added and no refresh is made.
                    if (activeGroup in latest.satisfiedDocumentGroups(requiredGroups)) {
                        clearSelection(coordinator, uploadAnswer, selectedFileData, selectedMimeType, selectedFileType, selectedImage, localUploadError, filedElsewhere)
                        showingUpload.value = false
                        chosenGroup.value = null
                    } else {
                        // The error's own message is shown first, with the generic upload-error
                        // string as the fallback.
                        localUploadError.value =
                    error.message
                        ?: context.getString(
                            R.string.didit_kyb_documents_upload_error,
                        )
                    }
                }
            // Runs after either outcome. The answer branch has already deleted the file before
            // returning from onSuccess.
            tempFile.delete()
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[KybDocUpload] Upload failed: ${e.message}")
            }
            // A cancelled wait leaves the file to the upload, which still runs and reads it.
            if (e !is CancellationException) createdTemp?.delete()
            // Set for cancellation as well, using the exception's message when there is one.
            localUploadError.value =
                e.message ?: context.getString(R.string.didit_kyb_documents_upload_error)
        }
    }
}
