/*
 * Lists the prompts shown during document capture, each tied to a string resource through
 * stringResId, so the wording lives in the resources rather than in the code.
 */
package me.didit.sdk.core.ml

import androidx.annotation.StringRes
import me.didit.sdk.R

/** The guidance shown while a document is being captured. */
enum class InstructionMessage(@StringRes val stringResId: Int) {
    LOADING(R.string.didit_instruction_loading),
    PLACE_DOCUMENT(R.string.didit_instruction_place_document),
    PLACE_DOCUMENT_BACK(R.string.didit_instruction_place_document_back),
    MOVE_CLOSER(R.string.didit_instruction_move_closer),
    MOVE_AWAY(R.string.didit_instruction_move_away),
    MOVE_LEFT(R.string.didit_instruction_move_left),
    MOVE_RIGHT(R.string.didit_instruction_move_right),
    MOVE_UP(R.string.didit_instruction_move_up),
    MOVE_DOWN(R.string.didit_instruction_move_down),
    HOLD_STILL(R.string.didit_instruction_hold_still),
    /**
     * ImageQualityAnalyzer.analyze reports only these four as a quality issue, taking the first
     * that fails in the order dark, bright, glare, blur.
     */
    GLARE(R.string.didit_instruction_glare),
    BLURRY(R.string.didit_instruction_blurry),
    TOO_DARK(R.string.didit_instruction_too_dark),
    TOO_BRIGHT(R.string.didit_instruction_too_bright),
    CAPTURED(R.string.didit_instruction_captured),
}
