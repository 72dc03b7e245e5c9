package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.poa.PoaUploadManager

/** Retries the upload using the password held in `passwordState`. */
internal suspend fun retryPoaUploadWithPassword(manager: PoaUploadManager, passwordState: MutableState<String>) {
    // The password is read once here, so edits to the state after this call do not reach this
    // retry.
    manager.retryWithPassword(passwordState.value)
}
