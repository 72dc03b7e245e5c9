package me.didit.sdk.features.face.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString

import me.didit.sdk.R
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.features.contact.ContactProblemScreen
import me.didit.sdk.features.contact.ContactProblemTone
import me.didit.sdk.ui.components.CameraCard

/** Shown when a selfie capture flow can't open the camera. It's the shared problem page,
 *  filled in from the matching [card] and with the right button: camera access being off means
 *  "Open Settings", the other cards mean "Try again". [forGoodAndAll] adds an extra line to the
 *  no camera description. When the camera isn't blocked, [sessionLink] can be copied with the
 *  secondary button. */
@Composable
fun SelfieCameraProblemScreen(
    card: CameraCard,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onRetry: () -> Unit,
    onOpenSettings: () -> Unit,
    onBack: () -> Unit,
    forGoodAndAll: Boolean = false,
    sessionLink: String? = ApiConfig.sessionPageUrl(),
) {
    val clipboard = LocalClipboardManager.current
    // Keyed on card, so switching cards resets the label back to "copy link". Plain remember is
    // lost when the screen leaves composition.
    var linkCopied by remember(card) { mutableStateOf(false) }

    // Only the access-off card offers the settings button.
    val cameraBlocked = card == CameraCard.ACCESS_NEEDED

    ContactProblemScreen(
        currentFeatureIndex,
        totalFeatures,
        onBack,
        null,
        R.drawable.didit_ic_scan_face,
        if (card == CameraCard.NO_CAMERA) ContactProblemTone.NEUTRAL else ContactProblemTone.CAMERA,
        stringResource(when (card) {
            CameraCard.ACCESS_NEEDED -> R.string.didit_camera_access_off_title
            CameraCard.BUSY -> R.string.didit_camera_busy_title
            CameraCard.NO_CAMERA -> R.string.didit_camera_no_device_title
        }),
        stringResource(when (card) {
            CameraCard.ACCESS_NEEDED -> R.string.didit_face_camera_access_description
            CameraCard.BUSY -> R.string.didit_camera_busy_description
            // The still-missing line is added after a newline only when forGoodAndAll is set and
            // the card is NO_CAMERA. The other cards ignore the flag.
            CameraCard.NO_CAMERA -> R.string.didit_camera_no_device_description
        }) + (if (forGoodAndAll && card == CameraCard.NO_CAMERA) {
            "\n" + stringResource(R.string.didit_camera_no_device_still_missing)
        } else {
            ""
        }),
        actionText = stringResource(
            if (cameraBlocked) R.string.didit_location_open_settings else R.string.didit_contact_try_again,
        ),
        onPrimary = if (cameraBlocked) onOpenSettings else onRetry,
        textAction = if (cameraBlocked) {
            // With settings as the primary button, retry moves to the secondary button, so it
            // stays reachable.
            stringResource(R.string.didit_contact_try_again)
        } else {
            // With no session link both the label and the action are null, so the secondary slot
            // has neither text nor handler.
            sessionLink?.let {
                stringResource(
                    if (linkCopied) R.string.didit_camera_link_copied else R.string.didit_camera_copy_link,
                )
            }
        },
        onTextAction = if (cameraBlocked) {
            onRetry
        } else {
            sessionLink?.let { link ->
                {
                    // The copied label stays until the card changes; copying again just rewrites
                    // the same link.
                    clipboard.setText(AnnotatedString(link))
                    linkCopied = true
                }
            }
        },
    )
}
