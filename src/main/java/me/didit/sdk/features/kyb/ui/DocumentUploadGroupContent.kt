/*
 * Draws one document group as a card and, when allowed, gives it an add action that starts an
 * upload for that group. The label and both subtype and added-document lists come from the group
 * key, the subtype config and the current session data. The add action writes into state holders
 * handed in from outside, so other code reading those holders sees the new group and the open
 * upload view.
 */
package me.didit.sdk.features.kyb.ui

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.DocumentGroupCard
import me.didit.sdk.features.kyb.components.getDocumentGroupLabel
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.models.kyb.KybDocumentUploadResponse
import me.didit.sdk.models.session.SessionStepData

/**
 * Card for one document group. Choosing it opens the upload for that group, unless the group
 * is already completed or a load is running.
 */
internal class DocumentUploadGroupContent(
    private val group: String,
    private val subtypeConfig: Map<String, KybDocSubtypeConfigRaw>,
    private val completedGroups: Set<String>,
    private val companyCountryCode: String?,
    private val uploadAnswer: MutableState<KybDocumentUploadResponse?>,
    private val selectedFileData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val selectedFileType: MutableState<FileTypeCategory?>,
    private val selectedImage: MutableState<Bitmap?>,
    private val localUploadError: MutableState<String?>,
    private val filedElsewhere: MutableState<FiledElsewhere?>,
    private val coordinator: KybCoordinator,
    private val chosenGroup: MutableState<String?>,
    private val showingUpload: MutableState<Boolean>,
    private val sessionData: State<SessionStepData?>,
    private val isLoading: State<Boolean>
) {
    /**
     * Reading isLoading and sessionData through .value inside this composable subscribes it to
     * them, so a change in either recomposes the card.
     */
    @Composable
    fun Content() {
        // onAdd is null when the group is in completedGroups or isLoading is true. For example, a
        // group already in completedGroups is shown with isAdded true and no add action. With
        // neither condition true, the card gets the lambda below.
        DocumentGroupCard(
            groupLabel = getDocumentGroupLabel(group),
            groupKey = group,
            subtypeConfig = subtypeConfig,
            isAdded = completedGroups.contains(group),
            country = companyCountryCode,
            resolvedSubtypes = sessionData.value?.kybAcceptedDocumentSubtypes,
            addedDocuments = sessionData.value?.kybAddedDocuments,
            onAdd = if (!completedGroups.contains(group) && !isLoading.value) {
                {
                    // clearSelection gets the coordinator and all seven selection holders before
                    // the new group is recorded, so its resets finish before the upload view is
                    // asked to open.
                    clearSelection(
                        coordinator, uploadAnswer, selectedFileData, selectedMimeType,
                        selectedFileType, selectedImage, localUploadError, filedElsewhere
                    )
                    // Records which group the upload is for.
                    chosenGroup.value = group
                    // Set after chosenGroup, so the upload view is opened only once its target
                    // group is named.
                    showingUpload.value = true
                }
            } else null
        )
    }
}
