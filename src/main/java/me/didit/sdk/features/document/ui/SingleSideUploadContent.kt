/*
 * Renders the upload screen for one side of an identity document: a step header, a scrollable body
 * with title, selected country and document badges, an upload card, a sandbox sample strip and an
 * inline status view, then a footer with actions. Selection lives in Compose state holders passed
 * in by the caller, so the card, the buttons and the confirm path all read and write the same
 * values. While the upload status reports loading, the footer shows no action buttons. Confirming
 * resolves a document context, emits a hashed upload event for non-PDF files, takes the pending
 * PDF password and launches the upload on the supplied scope.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.features.document.components.DocumentUploadCard
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.components.SelectedCountryBadge
import me.didit.sdk.features.document.components.SelectedDocumentBadge
import me.didit.sdk.features.document.components.UploadInlineStatusView
import me.didit.sdk.features.document.components.documentLabel
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.sandbox.SandboxSampleDocument
import me.didit.sdk.features.sandbox.ui.SandboxDocumentSampleStrip
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

// Content of the single-side document upload screen, rendered inside its screen container.
internal class SingleSideUploadContent(
    val canGoBack: Boolean,
    val onBack: (() -> Unit)?,
    val currentStep: Int,
    val totalSteps: Int,
    val onClose: () -> Unit,
    val side: DocumentUploadSide,
    val selectedCountry: Country?,
    val selectedDocumentType: DocumentType?,
    val uploadManager: DocumentUploadManager,
    val handleSampleSelected: (SandboxSampleDocument) -> Unit,
    val selectedImage: MutableState<Bitmap?>,
    val selectedFileType: MutableState<FileTypeCategory?>,
    val uploadStatus: State<UploadStatusState>,
    val showPickerDialog: MutableState<Boolean>,
    val selectedImageData: MutableState<ByteArray?>,
    val selectedMimeType: MutableState<String?>,
    val pendingPdfPassword: MutableState<String?>,
    val hasSelection: Boolean,
    val includesCameraScan: Boolean,
    val onScanInstead: () -> Unit,
    val scope: CoroutineScope,
) {
    /**
     * Takes the caller's ColumnScope so the body can use weight(1f): the body fills the height
     * left over after the header and footer, and scrolls inside that space, which keeps the footer
     * pinned at the bottom.
     */
    @Composable
    operator fun invoke(screenScope: ColumnScope) = with(screenScope) {
        // ── Header ─────────────────────────────────────────────────────
        FeatureStepsHeader(
            step = currentStep,
            totalSteps = totalSteps,
            onBack = onBack.takeIf { canGoBack },
            onClose = onClose,
        )

        // ── Scrollable body ──────────────────────────────
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG),
        ) {
            // The title comes from the side's own resource, so the same content serves both the
            // front and the back screen.
            Text(
                text = stringResource(side.titleResId),
                style = FlowType.title,
                color = FlowColors.current.heading,
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

            Text(
                text = stringResource(R.string.didit_document_choose_from_device),
                style = FlowType.lede,
                color = FlowColors.current.textSubtle,
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Selected country + document type — grow equally to fill width.
            if (selectedCountry != null || selectedDocumentType != null) {
                // The row's height is set to the tallest badge's intrinsic height, and each
                // present badge has weight 1f, so two badges split the width evenly while a single
                // badge takes the full width.
                Row(
                    modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.Top,
                ) {
                    selectedCountry?.let { country ->
                        SelectedCountryBadge(
                            country = country,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    // The label is built with the country code, which is null when only a document
                    // type was chosen.
                    selectedDocumentType?.let { type ->
                        SelectedDocumentBadge(
                            documentType = type,
                            text = documentLabel(type, selectedCountry?.code),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))
            }

            // The card is dimmed while loading. The tap lambda is remembered without keys, and the
            // remove lambda is keyed on uploadManager, so a new manager instance produces a new
            // remove callback.
            DocumentUploadCard(
                titleText = stringResource(side.titleResId),
                subtitleText = stringResource(R.string.didit_document_choose_from_device),
                allowedTypesText = stringResource(R.string.didit_document_allowed_types),
                bitmap = selectedImage.value,
                category = selectedFileType.value,
                isDimmed = uploadStatus.value.isLoading,
                onTap = remember { { showPickerDialog.value = true } },
                onRemove = remember(uploadManager) {
                    {
                        // This is the same call the Cancel button makes: one setter per holder,
                        // covering image, bytes, MIME type, file category and PDF password, all
                        // passed to the shared clearing helper.
                        clearSelection(uploadManager, { selectedImage.value = it }, { selectedImageData.value = it }, { selectedMimeType.value = it }, { selectedFileType.value = it }, { pendingPdfPassword.value = it })
                    }
                },
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            // The back-side flag is derived from side, and the strip is disabled during loading so
            // that no sample can be picked mid-upload.
            SandboxDocumentSampleStrip(
                country = selectedCountry?.code,
                type = selectedDocumentType,
                isBackSide = side == DocumentUploadSide.BACK,
                enabled = !uploadStatus.value.isLoading,
                onSampleSelected = handleSampleSelected,
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            // This view shows whatever status the upload state currently holds, including its
            // processing title.
            UploadInlineStatusView(
                status = uploadStatus.value,
                processingTitle = stringResource(R.string.didit_upload_processing),
            )
        }

        // ── Footer — confirm/cancel + optional scanner action, then PoweredByView ────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ButtonSeparator()

            // The loading flag is read once here. While it is true, the footer shows only the
            // separator and PoweredByView.
            val isLoading = uploadStatus.value.isLoading
            if (!isLoading) {
                // hasSelection comes from the caller and is not derived from the holders on this
                // screen.
                if (hasSelection) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                        verticalAlignment = Alignment.Top,
                    ) {
                        SecondaryButton(
                            modifier = Modifier.weight(1f),
                            text = stringResource(R.string.didit_common_cancel),
                            onClick = {
                                clearSelection(uploadManager, { selectedImage.value = it }, { selectedImageData.value = it }, { selectedMimeType.value = it }, { selectedFileType.value = it }, { pendingPdfPassword.value = it })
                            },
                        )

                        // The current holders are passed rather than their values, so onConfirm
                        // reads the bytes, MIME type and password at click time.
                        PrimaryButton(
                            modifier = Modifier.weight(1f),
                            text = stringResource(R.string.didit_document_confirm),
                            onClick = { onConfirm(
                                uploadManager = uploadManager,
                                selectedDocumentType = selectedDocumentType,
                                selectedCountry = selectedCountry,
                                side = side,
                                scope = scope,
                                selectedImageData = selectedImageData,
                                selectedMimeType = selectedMimeType,
                                pendingPdfPassword = pendingPdfPassword,
                            ) },
                        )
                    }
                } else if (includesCameraScan) {
                    // The scan action appears only when nothing is selected and camera scan is
                    // included, and its label comes from the side's take-photo resource.
                    PrimaryButton(
                        text = stringResource(side.takePhotoResId),
                        onClick = onScanInstead,
                    )
                }
            }

            PoweredByView()
        }
    }

    /**
     * The parameters shadow the class properties of the same names; the call site passes those
     * same properties in explicitly.
     */
    private fun onConfirm(
        uploadManager: DocumentUploadManager,
        selectedDocumentType: DocumentType?,
        selectedCountry: Country?,
        side: DocumentUploadSide,
        scope: CoroutineScope,
        selectedImageData: MutableState<ByteArray?>,
        selectedMimeType: MutableState<String?>,
        pendingPdfPassword: MutableState<String?>,
    ) {
        val imageData = selectedImageData.value
        val mimeType = selectedMimeType.value
        // A context is resolved only when both bytes and a MIME type exist. The step follows the
        // side: FRONT maps to DOCUMENT_UPLOAD_FRONT, and any other side maps to
        // DOCUMENT_UPLOAD_BACK.
        val docContext = if (imageData != null && mimeType != null) {
            uploadManager.resolveDocumentContext(
                documentType = selectedDocumentType,
                countryCode = selectedCountry?.code,
                step = if (side == DocumentUploadSide.FRONT) SessionEventStep.DOCUMENT_UPLOAD_FRONT else SessionEventStep.DOCUMENT_UPLOAD_BACK,
                component = SessionEventComponent.DOCUMENT_UPLOAD_INPUT,
                source = "DocumentUploadScreen.confirm",
            )
        } else {
            null
        }
        // If the bytes, the MIME type or the resolved context is null, the click does nothing: no
        // event is sent, no upload starts and the state is left as it was.
        if (imageData != null && mimeType != null && docContext != null) {
            val isFront = side == DocumentUploadSide.FRONT
            // Only non-PDF uploads emit the hash-carrying upload event here.
            if (mimeType != "application/pdf") {
                // The hash is computed over the raw selected bytes and sent with the event
                // together with the MIME type. A file whose type is exactly "application/pdf"
                // skips this event.
                val documentHash = EventService.sha256Hash(imageData)
                EventService.documentUploaded(isFront, imageData = imageData, fileHash = documentHash, fileType = mimeType)
            }
            // The password is read into a local and the holder is then cleared before the launch.
            // For example, if the holder contains "pwd", it becomes null and the upload still
            // receives "pwd", so a later confirm will not reuse it.
            val password = pendingPdfPassword.value
            pendingPdfPassword.value = null
            // The upload runs in the caller's scope, so onConfirm returns at once and the upload's
            // lifetime follows that scope.
            scope.launch {
                uploadCapturedDocument(uploadManager, imageData, mimeType, docContext, side, password)
            }
        }
    }
}
