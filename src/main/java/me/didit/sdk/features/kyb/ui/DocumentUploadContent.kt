/*
 * Lays out the KYB document step in one of two modes: an overview that lists each required group
 * as a card, and an upload view for the chosen group with a position pill, an upload card and a
 * main button. Upload mode needs showingUpload and a non-null selectedGroup. Everything is drawn
 * from the parameters, and taps go back through onChooseGroup, onBackToOverview, onPick, onUpload
 * and onShowAcceptedDocuments. The middle column takes the remaining height and scrolls, while the
 * bottom column with notices, errors, the main button and the powered-by line stays under it.
 * isLoading turns off group choice and the main button and hides notices and errors.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.features.document.components.DocumentUploadCard
import me.didit.sdk.features.kyb.components.DocumentGroupCard
import me.didit.sdk.features.kyb.components.DocumentRequirementsCard
import me.didit.sdk.features.kyb.components.acceptedSubtypeLabels
import me.didit.sdk.features.kyb.components.documentGroupPurpose
import me.didit.sdk.features.kyb.components.getDocumentGroupLabel
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.models.kyb.KybDocumentRequirements
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.VfLabel
import me.didit.sdk.ui.components.VfList
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The documents overview (one card per required group) or, while [showingUpload], the upload view
 * of [selectedGroup]. State lives in [DocumentUploadScreen]; every action goes back through the
 * handlers.
 */
@Composable
internal fun ColumnScope.DocumentUploadContent(
    currentStep: Int,
    totalSteps: Int,
    isLoading: Boolean,
    selectedGroup: String?,
    selectedGroupLabel: String,
    requiredGroups: List<String>,
    remainingGroups: List<String>,
    completedGroups: Set<String>,
    requirements: KybDocumentRequirements?,
    subtypeConfig: Map<String, KybDocSubtypeConfigRaw>?,
    companyCountryCode: String?,
    showingUpload: Boolean,
    filedElsewhere: FiledElsewhere?,
    hasFile: Boolean,
    uiError: String?,
    groupCount: Int,
    groupIndex: Int,
    allGroupsDone: Boolean,
    onClose: (() -> Unit)?,
    onChooseGroup: (String) -> Unit,
    onBackToOverview: () -> Unit,
    onShowAcceptedDocuments: () -> Unit,
    onPick: () -> Unit,
    onUpload: () -> Unit,
) {
    // Both conditions are needed. showingUpload without a selected group falls back to the
    // overview.
    val uploading = showingUpload && selectedGroup != null
    // The back arrow is passed only in upload mode, where it returns to the overview. The overview
    // gets null here.
    FeatureStepsHeader(
        currentStep, totalSteps, if (uploading) onBackToOverview else null, onClose,
        Modifier.padding(horizontal = DiditDimensions.spacingXL),
    )
    Column(
        modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        Text(
            text = if (uploading) selectedGroupLabel else stringResource(R.string.didit_kyb_overview_title),
            color = ThemeManager.primary,
            style = FlowType.title,
        )
        Spacer(Modifier.height(DiditDimensions.spacingSM))
        // Upload mode explains the chosen group's purpose. The overview shows a plural line based
        // on groupCount.
        Text(
            text = if (uploading) documentGroupPurpose(selectedGroup ?: "")
            else pluralStringResource(R.plurals.didit_kyb_overview_description, groupCount, groupCount),
            color = FlowColors.current.textSubtle,
            style = FlowType.lede,
        )
        Spacer(Modifier.height(DiditDimensions.spacingXL))
        // The requirements card appears in both modes.
        DocumentRequirementsCard(requirements)
        if (!uploading && requiredGroups.isNotEmpty()) {
            // The added count is groupCount minus the remaining groups. For example, 4 groups with
            // 1 remaining passes 3 and 4 to the string.
            VfLabel(
                stringResource(R.string.didit_kyb_overview_added_count, groupCount - remainingGroups.size, groupCount),
                Modifier.padding(bottom = 24.dp),
            )
            VfList {
                for (group in requiredGroups) {
                    row {
                        // A group that is already added gets no add handler, and neither does any
                        // group while loading.
                        DocumentGroupCard(
                            groupLabel = getDocumentGroupLabel(group),
                            groupKey = group,
                            subtypeConfig = subtypeConfig,
                            isAdded = group in completedGroups,
                            country = companyCountryCode,
                            onAdd = if (group !in completedGroups && !isLoading) ({ onChooseGroup(group) }) else null,
                        )
                    }
                }
            }
        }
        // The accepted-documents link appears in both modes.
        TextButton(onClick = onShowAcceptedDocuments, modifier = Modifier.padding(top = 12.dp)) {
            Text(stringResource(R.string.didit_kyb_documents_accepted_documents), color = ThemeManager.primary)
        }
        if (allGroupsDone) {
            Text(stringResource(R.string.didit_kyb_documents_all_groups_received), color = ThemeManager.secondary, style = FlowType.lede)
        }
        if (uploading) {
            // The position is shown 1-based. For example, groupIndex 0 with 3 groups reads "1 /
            // 3".
            Text(
                text = "${groupIndex + 1} / $groupCount",
                modifier = Modifier.padding(bottom = 8.dp)
                    .background(ThemeManager.surface2, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 3.dp),
                color = ThemeManager.pillText,
            )
            // Both tap handlers passed to the card open the picker.
            DocumentUploadCard(
                stringResource(R.string.didit_kyb_documents_upload_your_doc, selectedGroupLabel.lowercase(Locale.ROOT)),
                stringResource(R.string.didit_kyb_documents_choose_from_device),
                stringResource(R.string.didit_kyb_documents_allowed_types),
                null,
                null,
                isLoading,
                onPick,
                onPick,
            )
        }
    }
    // This column sits outside the scrolling area, so its content stays at the bottom.
    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The notice gives way to an error or a running upload.
        if (filedElsewhere != null && uiError == null && !isLoading) {
            // The last argument tells the notice whether more than one group is still to be added.
            FiledElsewhereNotice(
                filedElsewhere,
                acceptedSubtypeLabels(filedElsewhere.requestedGroup, subtypeConfig, companyCountryCode),
                remainingGroups.size > 1,
            )
        }
        // An error is hidden while loading, so a running retry does not show an old message.
        if (uiError != null && !isLoading) {
            Row(Modifier.fillMaxWidth().background(DiditColors.error.copy(alpha = 0.2f)).padding(8.dp)) {
                Text(uiError, color = DiditColors.error)
            }
        }
        if (uploading) {
            // With a file picked the button uploads it; otherwise it opens the source picker.
            PrimaryButton(
                stringResource(
                    when {
                        // isLoading is checked before hasFile, so a running upload reads as
                        // uploading even though a file is picked.
                        isLoading -> R.string.didit_kyb_documents_uploading
                        hasFile -> R.string.didit_kyb_documents_confirm
                        else -> R.string.didit_kyb_documents_upload_button
                    },
                ),
                if (hasFile) onUpload else onPick,
                Modifier.fillMaxWidth(),
                !isLoading,
                isLoading,
            )
        }
        // The powered-by line is always the last item of the bottom column.
        PoweredByView(Modifier.fillMaxWidth())
    }
}
