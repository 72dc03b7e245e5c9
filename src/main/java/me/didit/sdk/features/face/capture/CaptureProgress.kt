package me.didit.sdk.features.face.capture

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.features.face.detection.FaceGateResult
import me.didit.sdk.features.face.detection.GateAction

/**
 * The auto-capture progress derived from the gate result:
 *
 * - `reset`: clears the progress at once (back to [Phase.IDLE], value 0),
 * - `grace`: a running hold is paused and its value is kept,
 * - `advance`: `phase=HOLDING` + the run's value, `phase=TAKEN` at the capture moment.
 */
internal class CaptureProgress {
    enum class Phase { IDLE, HOLDING, PAUSED, TAKEN }

    data class State(
        val phase: Phase = Phase.IDLE,
        val value: Double = 0.0,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /** Apply a gate result. Call sequentially, in arrival order. */
    fun update(result: FaceGateResult) {
        when (result.state.action) {
            // Reset also clears a TAKEN state.
            GateAction.RESET -> clear()
            // Pause a running hold, keeping its last value.
            GateAction.GRACE -> {
                // Only a running hold pauses; a grace while IDLE, PAUSED or TAKEN changes nothing,
                // so a taken capture stays TAKEN.
                if (_state.value.phase == Phase.HOLDING) {
                    _state.value = _state.value.copy(phase = Phase.PAUSED)
                }
            }
            // Replaces the whole state: a paused hold resumes at the gate's progress, not the kept
            // value.
            GateAction.ADVANCE -> _state.value =
                State(if (result.readyToCapture) Phase.TAKEN else Phase.HOLDING, result.progress)
        }
    }

    /** Resets the progress to idle. */
    fun clear() {
        _state.value = State()
    }
}
