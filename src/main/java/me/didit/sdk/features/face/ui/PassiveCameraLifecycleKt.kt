@file:JvmName("PassiveCameraLifecycleKt")

package me.didit.sdk.features.face.ui

import me.didit.sdk.features.document.camera.CameraOption
import org.json.JSONArray
import org.json.JSONObject

/** How long the camera may spin before the failure is surfaced. */
internal const val CAMERA_STALL_TIMEOUT_MS: Long = 12_000

/** How long the video may try to start per attempt. */
internal const val PLAYBACK_START_TIMEOUT_MS: Long = 8_000

/** No-detection attempts before the timeout becomes terminal. */
internal const val MANUAL_START_ATTEMPTS: Int = 3

/**
 * Formats camera devices as a JSON array of `deviceId`, `kind`, `label` and
 * `groupId` entries.
 */
internal fun cameraDevicesLog(options: List<CameraOption>): String =
    JSONArray(
        options.map {
            // The fields mirror the web MediaDeviceInfo shape: kind is always "videoinput" and
            // groupId is always empty. The 12 s stall window outlasts the 8 s first playback
            // budget, so the first restart happens before the retry card.
            JSONObject()
                .put("deviceId", it.id)
                .put("kind", "videoinput")
                .put("label", it.label)
                .put("groupId", "")
        },
    ).toString()
