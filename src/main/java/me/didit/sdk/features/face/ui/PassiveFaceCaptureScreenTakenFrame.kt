/*
 * Checks whether a face upload has moved past the Idle state.
 */
package me.didit.sdk.features.face.ui

import me.didit.sdk.features.face.models.FaceUploadState

internal fun FaceUploadState.isNotIdle(): Boolean = this != FaceUploadState.Idle
