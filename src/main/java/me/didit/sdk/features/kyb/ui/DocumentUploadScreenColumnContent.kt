/*
 * Renders the body of a KYB document upload screen inside a parent column, switching between an
 * overview of all required document groups and an upload view for one active group, depending on
 * showingUpload. The selection state lives in MutableState holders owned by the caller and is
 * changed directly here: file bytes, MIME type, file category, preview bitmap, local error,
 * filed-elsewhere notice and upload answer. Back, cancel, retry and the sandbox sample all reset
 * that state through clearSelection before doing anything else. Confirming a selection passes the
 * same holders to doUpload, and Continue on the overview launches coordinator.refreshDocumentsStep
 * in the caller's coroutine scope.
 */
package me.didit.sdk.features.kyb.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import me.didit.sdk.R
import me.didit.sdk.features.document.components.DocumentUploadCard
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.DocumentRequirementsCard
import me.didit.sdk.features.kyb.components.acceptedSubtypeLabels
import me.didit.sdk.features.kyb.components.documentGroupPurpose
import me.didit.sdk.features.sandbox.SandboxSampleLoader
import me.didit.sdk.features.sandbox.ui.SandboxSingleSampleStrip
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.models.kyb.KybDocumentGroupStatus
import me.didit.sdk.models.kyb.KybDocumentRequirements
import me.didit.sdk.models.kyb.KybDocumentUploadResponse
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.components.VfAction
import me.didit.sdk.ui.components.VfButton
import me.didit.sdk.ui.components.VfLabel
import me.didit.sdk.ui.components.VfList
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Declared on ColumnScope so it can give the scrolling area Modifier.weight. It emits three
 * children in order: the step header, the weighted scrolling column and the bottom action column.
 * Flags such as hasSelection, displayError and allGroupsCovered arrive from the caller already
 * worked out, and this function only reads them.
 */
@Composable
internal fun ColumnScope.DocumentUploadScreenColumnContent(
  currentStep: Int,
  totalSteps: Int,
  isLoading: State<Boolean>,
  uploadAnswer: MutableState<KybDocumentUploadResponse?>,
  selectedFileData: MutableState<ByteArray?>,
  selectedMimeType: MutableState<String?>,
  selectedFileType: MutableState<FileTypeCategory?>,
  selectedImage: MutableState<Bitmap?>,
  localUploadError: MutableState<String?>,
  filedElsewhere: MutableState<FiledElsewhere?>,
  coordinator: KybCoordinator,
  chosenGroup: MutableState<String?>,
  showingUpload: MutableState<Boolean>,
  onClose: () -> Unit,
  activeGroupLabel: String,
  activeGroup: String?,
  totalGroupCount: Int,
  documentRequirements: KybDocumentRequirements,
  requiredGroups: List<String>,
  pendingGroups: List<String>,
  subtypeConfig: Map<String, KybDocSubtypeConfigRaw>,
  completedGroups: Set<String>,
  companyCountryCode: String?,
  sessionData: State<SessionStepData?>,
  allGroupsCovered: Boolean,
  context: Context,
  showAcceptedDocuments: MutableState<Boolean>,
  activeGroupIndex: Int,
  showPickerDialog: MutableState<Boolean>,
  displayError: String?,
  scope: CoroutineScope,
  hasSelection: Boolean,
  serverCounts: Map<String, KybDocumentGroupStatus>,
  locallyCompleted: MutableState<Set<String>>,
) {
  // A back action exists only in the upload view. Taps are ignored while isLoading is true, so the
  // active group cannot be left in the middle of an upload.
  val onBack: (() -> Unit)? = if (showingUpload.value) {
    {
      // Return to the overview
      if (!isLoading.value) {
        // The selection is cleared before the group is dropped and the view switches. This way no
        // file, error or answer from this group is still set when another group is opened.
        clearSelection(
            coordinator,
            uploadAnswer,
            selectedFileData,
            selectedMimeType,
            selectedFileType,
            selectedImage,
            localUploadError,
            filedElsewhere,
        )
        chosenGroup.value = null
        showingUpload.value = false
      }
    }
  } else null
  FeatureStepsHeader(
      currentStep,
      totalSteps,
      onBack,
      onClose,
      Modifier.padding(horizontal = DiditDimensions.spacingXL),
  )
  // The weight of 1 lets this column take the height left between the header and the bottom
  // column. Only the middle content scrolls, and the action buttons stay in place below it.
  Column(
      modifier = Modifier.weight(1.0f)
          .fillMaxWidth()
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 20.dp),
  ) {
    Spacer(modifier = Modifier.height(if (showingUpload.value) DiditDimensions.spacingXL else 16.dp))
    val title = if (showingUpload.value) activeGroupLabel else stringResource(R.string.didit_kyb_overview_title)
    Text(
        text = title,
        color = ThemeManager.primary,
        style = FlowType.title,
    )
    Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
    // In the upload view the subtitle comes from documentGroupPurpose for the active group. In the
    // overview, totalGroupCount is used both to pick the plural form and as the format argument,
    // so with 3 groups the "3" text is picked and filled in.
    val description = if (showingUpload.value) documentGroupPurpose(activeGroup ?: "") else pluralStringResource(
        R.plurals.didit_kyb_overview_description, totalGroupCount, totalGroupCount)
    Text(
        text = description,
        color = FlowColors.current.textSubtle,
        style = FlowType.lede,
    )
    Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))
    // The requirements card is shown in both views, above any view-specific content.
    DocumentRequirementsCard(documentRequirements)
    if (!showingUpload.value) {
      // The count passes done groups and the total, worked out as total minus pending. For
      // example, 5 groups with 2 still pending gives the arguments 3 and 5.
      if (!requiredGroups.isEmpty()) {
        VfLabel(
            stringResource(
                R.string.didit_kyb_overview_added_count,
                totalGroupCount - pendingGroups.size,
                totalGroupCount,
            ),
            Modifier.padding(bottom = 24.dp),
        )
        VfList {
          for (group in requiredGroups) {
            row {
              // Each required group gets its own DocumentUploadGroupContent, built with the same
              // state holders this screen reads. Any change it makes to chosenGroup, showingUpload
              // or the selection shows up here on the next recomposition.
              DocumentUploadGroupContent(
                  group = group,
                  subtypeConfig = subtypeConfig,
                  completedGroups = completedGroups,
                  companyCountryCode = companyCountryCode,
                  uploadAnswer = uploadAnswer,
                  selectedFileData = selectedFileData,
                  selectedMimeType = selectedMimeType,
                  selectedFileType = selectedFileType,
                  selectedImage = selectedImage,
                  localUploadError = localUploadError,
                  filedElsewhere = filedElsewhere,
                  coordinator = coordinator,
                  chosenGroup = chosenGroup,
                  showingUpload = showingUpload,
                  sessionData = sessionData,
                  isLoading = isLoading,
              ).Content()
            }
          }
        }
      }
    }
    // The accepted-documents link only sets a flag held by the caller, and it is shown in both
    // views.
    TextButton(
        onClick = { showAcceptedDocuments.value = true },
        modifier = Modifier.padding(top = 12.dp),
    ) {
      Text(
          text = stringResource(R.string.didit_kyb_documents_accepted_documents),
          color = ThemeManager.primary,
      )
    }
    // The same allGroupsCovered flag also enables the Continue button further down.
    if (allGroupsCovered) {
      Text(
          text = stringResource(R.string.didit_kyb_documents_all_groups_received),
          color = ThemeManager.secondary,
          style = FlowType.lede,
      )
    }
    // The upload view's content needs both showingUpload and a non-null activeGroup. If
    // showingUpload is true but no group is active, only the shared header text and cards appear.
    if (showingUpload.value && activeGroup != null) {
      Row(
          modifier = Modifier.padding(bottom = 4.dp),
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.CenterVertically,
      ) {
        // Position pill, e.g. "2 / 5"
        Text(
            text = "${activeGroupIndex + 1} / $totalGroupCount",
            modifier = Modifier
                .background(ThemeManager.surface2, RoundedCornerShape(50))
                .padding(horizontal = 10.dp, vertical = 3.dp),
            color = ThemeManager.pillText,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = activeGroupLabel,
            color = ThemeManager.primary,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
        )
      }
      Spacer(modifier = Modifier.height(8.dp))
      // The label is lowercased with Locale.ROOT so the result does not depend on the device
      // locale. The first lambda opens the picker dialog, and the second clears the current
      // selection.
      DocumentUploadCard(
          stringResource(R.string.didit_kyb_documents_upload_your_doc, activeGroupLabel.lowercase(Locale.ROOT)),
          stringResource(R.string.didit_kyb_documents_choose_from_device),
          stringResource(R.string.didit_kyb_documents_allowed_types),
          selectedImage.value,
          selectedFileType.value,
          isLoading.value,
          { showPickerDialog.value = true },
          {
            clearSelection(
                coordinator,
                uploadAnswer,
                selectedFileData,
                selectedMimeType,
                selectedFileType,
                selectedImage,
                localUploadError,
                filedElsewhere,
            )
          },
      )
      // The sample strip is enabled only while no upload is running. Tapping it loads a bundled
      // JPEG, and if loading returns null nothing changes.
      SandboxSingleSampleStrip(
          R.drawable.didit_sandbox_sample_kyb_certificate_incorporation,
          R.string.didit_sandbox_sample_kyb_certificate,
          !isLoading.value,
          {
            val bytes = SandboxSampleLoader.loadJpegBytes(
                context,
                R.drawable.didit_sandbox_sample_kyb_certificate_incorporation
            )
            if (bytes != null) {
              // Clearing first removes any earlier error, answer or notice. The four fields below
              // are then set together: the decoded preview, the raw bytes, the "image/jpeg" type
              // and the IMAGE category.
              clearSelection(
                  coordinator,
                  uploadAnswer,
                  selectedFileData,
                  selectedMimeType,
                  selectedFileType,
                  selectedImage,
                  localUploadError,
                  filedElsewhere,
              )
              // BitmapFactory.decodeByteArray returns null for data it cannot decode. In that case
              // the preview is empty while the bytes are still kept.
              selectedImage.value = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
              selectedFileData.value = bytes
              selectedMimeType.value = "image/jpeg"
              selectedFileType.value = FileTypeCategory.IMAGE
            }
          },
          Modifier.padding(top = 12.dp),
      )
    }
    Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
  }
  // Padding and spacing in the bottom column differ between the two views, but the order of its
  // children stays the same.
  Column(
      modifier = Modifier.fillMaxWidth()
          .padding(horizontal = if (showingUpload.value) DiditDimensions.spacingXL else 20.dp)
          .padding(
              top = if (showingUpload.value) DiditDimensions.spacingSM else 12.dp,
              bottom = if (showingUpload.value) DiditDimensions.spacingSM else 20.dp,
          ),
      verticalArrangement = Arrangement.spacedBy(
          if (showingUpload.value) DiditDimensions.spacingSM else 10.dp
      ),
      horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The "filed elsewhere" notice is hidden while an error is shown or an upload is running
    var elsewhere = filedElsewhere.value
    if (elsewhere == null || displayError != null || isLoading.value) {
      elsewhere = null
    }
    // The notice gets the accepted subtype labels for the group the document was requested for. It
    // also gets whether more than one group is still pending.
    if (elsewhere != null) {
      FiledElsewhereNotice(
          elsewhere,
          acceptedSubtypeLabels(
              elsewhere.requestedGroup,
              subtypeConfig,
              companyCountryCode,
              sessionData.value?.kybAcceptedDocumentSubtypes,
          ),
          pendingGroups.size > 1,
      )
    }
    // The banner shows a fixed error string rather than the text of displayError, and it is hidden
    // during an upload.
    if (displayError != null && !isLoading.value) {
      Row(
          modifier = Modifier.fillMaxWidth()
              .background(
                  DiditColors.error.copy(alpha = 0.2f),
                  RoundedCornerShape(ThemeManager.radiusButton),
              )
              .padding(horizontal = 8.dp, vertical = 6.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = DiditColors.error,
        )
        Text(
            text = stringResource(R.string.didit_kyb_documents_upload_error),
            color = DiditColors.error,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
      }
    }
    // The branches are checked in order. The overview always gets Continue. In the upload view an
    // error beats a pending selection, so Try again replaces Cancel/Confirm until the error is
    // cleared.
    if (!showingUpload.value) {
      // Continue stays disabled until every group is covered and no upload is running. Its click
      // starts refreshDocumentsStep in the supplied scope instead of running it inline in the
      // handler.
      val action = VfAction(
          label = stringResource(R.string.didit_common_continue),
          enabled = allGroupsCovered && !isLoading.value,
          loading = isLoading.value,
          onClick = {
            scope.launch {
              coordinator.refreshDocumentsStep()
            }
          },
      )
      // expandForText is set on the action after it is built and before it is passed to VfButton.
      action.expandForText = true
      VfButton(action)
    } else if (displayError != null && !isLoading.value) {
      // Try again only clears the selection and error. It does not resend the file, so the user
      // has to pick or take a document again.
      PrimaryButton(
          stringResource(R.string.didit_kyb_documents_try_again),
          {
            clearSelection(
                coordinator,
                uploadAnswer,
                selectedFileData,
                selectedMimeType,
                selectedFileType,
                selectedImage,
                localUploadError,
                filedElsewhere,
            )
          },
          Modifier.fillMaxWidth(),
      )
    } else if (hasSelection && !isLoading.value) {
      Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // Both buttons take an equal share of the row's width through weight 1.
        SecondaryButton(
            stringResource(R.string.didit_kyb_documents_cancel),
            {
              clearSelection(
                  coordinator,
                  uploadAnswer,
                  selectedFileData,
                  selectedMimeType,
                  selectedFileType,
                  selectedImage,
                  localUploadError,
                  filedElsewhere,
              )
            },
            Modifier.weight(1.0f),
        )
        PrimaryButton(
            stringResource(R.string.didit_kyb_documents_confirm),
            {
              // doUpload receives the active group, the server counts, the required groups and
              // every state holder. This includes locallyCompleted, showingUpload and chosenGroup,
              // so any change it makes to them comes from there rather than from this screen.
              doUpload(
                  activeGroup,
                  serverCounts,
                  coordinator,
                  scope,
                  selectedFileData,
                  selectedMimeType,
                  localUploadError,
                  context,
                  requiredGroups,
                  uploadAnswer,
                  locallyCompleted,
                  selectedFileType,
                  selectedImage,
                  filedElsewhere,
                  showingUpload,
                  chosenGroup,
              )
            },
            Modifier.weight(1.0f),
        )
      }
    } else {
      // This branch covers the upload view with no selection and no error, and it is also what
      // shows during an upload. In that case the label reads as uploading, the button is disabled
      // and the loading flag is passed through.
      val uploadText =
          if (isLoading.value) stringResource(R.string.didit_kyb_documents_uploading)
          else stringResource(R.string.didit_kyb_documents_upload_button)
      PrimaryButton(
          uploadText,
          {
            // The click handler checks activeGroup again, on top of the enabled condition, before
            // opening the picker.
            if (activeGroup != null) {
              showPickerDialog.value = true
            }
          },
          Modifier.fillMaxWidth(),
          activeGroup != null && !isLoading.value,
          isLoading.value,
      )
    }
    if (showingUpload.value) {
      PoweredByView(Modifier.fillMaxWidth())
    } else {
      // In the overview the footer sits in a fixed 24dp box. The view uses unbounded
      // wrapContentHeight, so taller content is allowed to overflow the box instead of growing the
      // bottom column.
      Box(
          modifier = Modifier.fillMaxWidth().height(24.dp),
          contentAlignment = Alignment.Center,
      ) {
        PoweredByView(
            modifier = Modifier.wrapContentHeight(unbounded = true),
            style = FlowType.caption,
        )
      }
    }
  }
}
