/*
 * Uploads the given files under one document group through KybApi.kybUploadDocuments, passing the
 * coordinator's session token and the SDK's language code, read at call time, as the locale.
 */
package me.didit.sdk.features.kyb

import java.io.File
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.KybApi
import me.didit.sdk.models.kyb.KybDocumentUploadResponse

internal suspend fun uploadDocumentsRequest(
    coordinator: KybCoordinator,
    files: List<File>,
    documentGroup: String,
): Result<KybDocumentUploadResponse> = KybApi.kybUploadDocuments(
    coordinator.sessionToken,
    files,
    locale = DiditSdk.languageCode,
    documentGroup = documentGroup,
)
