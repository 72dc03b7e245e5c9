/*
 * Tracks a user-driven camera switch as Compose state: the option list, the selection, a frozen
 * last frame and a failure notice. begin() records the prior selection and marks a switch as
 * pending. The camera layer then calls onStarted() to save the new choice, or onFailed() to roll
 * back to the prior choice and show a notice. attempt increases on each begin and on each
 * rollback.
 */
package me.didit.sdk.features.document.camera

import android.graphics.Bitmap

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import me.didit.sdk.DiditSdk

class CameraSwitchState(private val kind: CameraChoiceKind) {
    var options by mutableStateOf<List<CameraOption>>(emptyList())
        private set
    var selected by mutableStateOf<CameraOption?>(null)
        private set
    var snapshot by mutableStateOf<ZoomSnapshot?>(null)
        private set
    var isSwitching by mutableStateOf(false)
        private set
    var showsNotice by mutableStateOf(false)
        private set
    var attempt by mutableIntStateOf(0)
        private set

    private var previous: CameraOption? = null

    fun load(cameras: List<CameraOption>, preferred: CameraOption?) {
        options = cameras
        val chosenId = DiditSdk.getChosenCameraId(kind)
        // A stored choice is used only if it is still in the list; otherwise preferred is used,
        // which may be null.
        selected = cameras.firstOrNull { it.id == chosenId } ?: preferred
    }

    fun begin(option: CameraOption, lastFrame: Bitmap?): Boolean {
        if (isSwitching || option.id == selected?.id) return false
        previous = selected
        isSwitching = true
        showsNotice = false
        // Shown only while switching; finish() clears the flag but keeps the frame.
        snapshot = lastFrame?.let { ZoomSnapshot(it, isVisible = true) }
        selected = option
        attempt += 1
        return true
    }

    fun onStarted() {
        if (!isSwitching) return
        // After a rollback previous is null, so the start of the restored camera ends the switch
        // without saving it.
        if (previous != null) selected?.let { DiditSdk.rememberChosenCamera(kind, it.id) }
        finish()
    }

    fun onFailed(): Boolean {
        if (!isSwitching) return false
        val restore = previous
        // With nothing to restore, the switch just ends and the caller gets false.
        if (restore == null) {
            finish()
            return false
        }
        previous = null
        selected = restore
        showsNotice = true
        attempt += 1
        return true
    }

    fun hideNotice() {
        showsNotice = false
    }

    private fun finish() {
        isSwitching = false
        previous = null
        // The frame is kept but hidden, so a later begin() without a frame sets snapshot to null.
        snapshot = snapshot?.copy(isVisible = false)
    }
}
