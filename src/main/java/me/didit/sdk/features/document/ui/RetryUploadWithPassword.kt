/*
 * Retries the upload by passing the password unchanged to the manager.
 */
package me.didit.sdk.features.document.ui

import me.didit.sdk.features.document.upload.DocumentUploadManager

internal suspend fun retryUploadWithPassword(manager: DocumentUploadManager, password: String) {
    manager.retryWithPassword(password)
}
