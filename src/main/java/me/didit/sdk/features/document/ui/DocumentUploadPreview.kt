/*
 * Lays out the upload preview inside the caller's Column. A scrolling body takes the remaining
 * height and a bottom column stays pinned below it. All state comes in as parameters: the file
 * bytes, preview, category, status and loading flag. Picking another file, choosing a sandbox
 * sample and scanning instead go back through callbacks. The only work started here is Confirm. It
 * resolves a document context through uploadManager, may post an upload event through
 * EventService, then launches uploadCapturedDocument on the given scope.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

/**
 * The upload screen once a file is chosen or a sample is uploading: header, title, the chosen
 * country and document, the file card (tap or remove picks another file), sandbox samples and the
 * inline status, then Confirm — or the scan shortcut when nothing is ready to send — above the
 * powered-by footer. Nothing can be tapped while [isLoading].
 */
@Composable
internal fun ColumnScope.DocumentUploadPreview(
    canGoBack: Boolean,
    onBack: () -> Unit,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)?,
    side: DocumentUploadSide,
    country: Country?,
    type: DocumentType?,
    uploadManager: DocumentUploadManager,
    onSampleSelected: (SandboxSampleDocument) -> Unit,
    previewBitmap: Bitmap?,
    fileCategory: FileTypeCategory?,
    fileBytes: ByteArray?,
    fileMimeType: String?,
    pdfPassword: String?,
    status: UploadStatusState?,
    isLoading: Boolean,
    onScanInstead: (() -> Unit)?,
    onPickFile: () -> Unit,
    scope: CoroutineScope,
) {
    // Back is offered only when canGoBack. Otherwise the header gets a null onBack.
    FeatureStepsHeader(step = currentStep, totalSteps = totalSteps, onBack = onBack.takeIf { canGoBack }, onClose = onClose)
    // weight(1f) gives the scrolling body whatever height the header and bottom column leave. Long
    // content therefore scrolls instead of pushing Confirm off screen.
    Column(
        modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
    ) {
        Text(stringResource(side.titleResId), style = FlowType.title, color = FlowColors.current.heading)
        // The badge row is skipped when both values are null. With only one present, that badge
        // fills the row alone through its weight. height(IntrinsicSize.Max) measures the row at
        // its tallest child's intrinsic height.
        if (country != null || type != null) {
            Row(
                modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Max),
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            ) {
                country?.let { SelectedCountryBadge(country = it, modifier = Modifier.weight(1f)) }
                // documentLabel gets the country code too, or null when no country is chosen.
                type?.let { SelectedDocumentBadge(documentType = it, text = documentLabel(it, country?.code), modifier = Modifier.weight(1f)) }
            }
        }
        // Tap and remove both call onPickFile, so either one replaces the file rather than
        // clearing it. While loading, both are ignored and the card is dimmed.
        DocumentUploadCard(
            titleText = stringResource(side.titleResId),
            subtitleText = stringResource(R.string.didit_document_choose_from_device),
            allowedTypesText = stringResource(R.string.didit_document_allowed_types),
            bitmap = previewBitmap,
            category = fileCategory,
            isDimmed = isLoading,
            onTap = { if (!isLoading) onPickFile() },
            onRemove = { if (!isLoading) onPickFile() },
        )
        // The strip gets the country code, the type and whether this is the back side, and it is
        // disabled while loading.
        SandboxDocumentSampleStrip(
            country = country?.code,
            type = type,
            isBackSide = side == DocumentUploadSide.BACK,
            enabled = !isLoading,
            onSampleSelected = onSampleSelected,
        )
        // A null status draws no status line.
        status?.let { UploadInlineStatusView(it, stringResource(R.string.didit_upload_processing)) }
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val data = fileBytes
        val mimeType = fileMimeType
        // Confirm shows only when not loading and both the bytes and MIME type are present.
        // Otherwise the scan button shows if onScanInstead is given. While loading, neither button
        // is drawn.
        if (!isLoading && data != null && mimeType != null) {
            PrimaryButton(
                text = stringResource(R.string.didit_document_confirm),
                onClick = {
                    // Without a resolvable document type and country nothing is sent.
                    val context = uploadManager.resolveDocumentContext(
                        documentType = type,
                        countryCode = country?.code,
                        step = if (side == DocumentUploadSide.FRONT) SessionEventStep.DOCUMENT_UPLOAD_FRONT else SessionEventStep.DOCUMENT_UPLOAD_BACK,
                        component = SessionEventComponent.DOCUMENT_UPLOAD_INPUT,
                        source = "DocumentUploadScreen.confirm",
                    )
                    if (context != null) {
                        // PDFs are sent without the hash-carrying upload event.
                        if (mimeType != "application/pdf") {
                            // The event gets the front or back flag, the raw bytes, their SHA-256
                            // hash and the MIME type. It is posted before the upload coroutine
                            // starts.
                            EventService.documentUploaded(side == DocumentUploadSide.FRONT, data, EventService.sha256Hash(data), mimeType)
                        }
                        // The upload runs in a coroutine on the caller's scope, so the click
                        // returns at once. pdfPassword is passed whatever the MIME type is.
                        scope.launch { uploadCapturedDocument(uploadManager, data, mimeType, context, side, pdfPassword) }
                    }
                },
            )
        } else if (!isLoading && onScanInstead != null) {
            // The label comes from the side's takePhotoResId, so it follows whether this is the
            // front or back.
            PrimaryButton(text = stringResource(side.takePhotoResId), onClick = onScanInstead)
        }
        // The footer sits in the pinned bottom column, under whichever button is shown, and it
        // also shows when neither button is drawn.
        PoweredByView()
    }
}
