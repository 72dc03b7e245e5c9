/*
 * Enumerates the four ways a capture attempt can end.
 */
package me.didit.sdk.features.face.ui

internal enum class CaptureEnd { DECIDED, NO_PHOTO_RESUME, NO_PHOTO_CAMERA_ISSUE, FAILED }
