/*
 * Enumerates the per-frame guidance shown during face capture, each entry carrying the string
 * resource for its on-screen text. The framingState property reduces these instructions to four
 * FaceFramingState values. The two head-placement prompts map to SEARCHING, positioning prompts to
 * ADJUST, HOLD_ON to CAPTURING and RECOGNISED to SUCCESS. The when has no else branch, so a new
 * entry will not compile until it is mapped.
 */
package me.didit.sdk.features.face.models

import androidx.annotation.StringRes
import me.didit.sdk.R

/**
 * Per-frame face detection instruction.
 */
enum class FaceInstruction(@StringRes val stringRes: Int) {
    PLACE_HEAD(R.string.didit_face_instruction_place_head),
    MOVE_CLOSER(R.string.didit_face_instruction_move_closer),
    HOLD_ON(R.string.didit_face_instruction_hold_on),
    RECOGNISED(R.string.didit_face_instruction_recognised),

    FACE_CAMERA(R.string.didit_face_instruction_face_camera),
    MOVE_AWAY(R.string.didit_face_instruction_move_away),
    MOVE_TO_LEFT(R.string.didit_face_instruction_move_left),
    MOVE_TO_RIGHT(R.string.didit_face_instruction_move_right),
    MOVE_TO_TOP(R.string.didit_face_instruction_move_up),
    MOVE_TO_BOTTOM(R.string.didit_face_instruction_move_down),

    /**
     * PLACE_HEAD_PHOTO shares SEARCHING with PLACE_HEAD but uses its own string resource.
     */
    PLACE_HEAD_PHOTO(R.string.didit_face_find_face_manual);

    /**
     * Maps the instruction to the visual framing state.
     */
    val framingState: FaceFramingState
        get() = when (this) {
            PLACE_HEAD -> FaceFramingState.SEARCHING
            PLACE_HEAD_PHOTO -> FaceFramingState.SEARCHING
            MOVE_CLOSER,
            FACE_CAMERA,
            MOVE_AWAY,
            MOVE_TO_LEFT,
            MOVE_TO_RIGHT,
            MOVE_TO_TOP,
            MOVE_TO_BOTTOM -> FaceFramingState.ADJUST
            HOLD_ON -> FaceFramingState.CAPTURING
            RECOGNISED -> FaceFramingState.SUCCESS
        }
}
