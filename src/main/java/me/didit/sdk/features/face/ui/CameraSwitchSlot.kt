/*
 * Composable slot that shows a camera-switch side action only while it can be used. Tapping it
 * does not switch cameras itself; it only sets the shared showCameraSheet state to true.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import me.didit.sdk.Configuration
import me.didit.sdk.R as DiditR
import me.didit.sdk.features.document.camera.CameraSideAction
import me.didit.sdk.features.document.camera.CameraSwitchState

internal class CameraSwitchSlot(
    private val config: Configuration,
    private val cameraSwitch: CameraSwitchState,
    private val isCapturing: MutableState<Boolean>,
    private val showCameraSheet: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // All three must hold: no capture running, the configuration flag on, and more than one
        // camera option. For example, a device with a single option never shows the button.
        if (!isCapturing.value && config.showLivenessCameraSwitchButton && cameraSwitch.options.size > 1) {
            // isLoading follows the switch state's isSwitching value, so the button shows progress
            // while a switch is under way.
            CameraSideAction(
                iconRes = DiditR.drawable.didit_ic_vf_camera_switch,
                contentDescription = stringResource(DiditR.string.didit_camera_switch),
                isLoading = cameraSwitch.isSwitching,
                onClick = { showCameraSheet.value = true },
            )
        }
    }
}
