package me.didit.sdk.ui.screens

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import me.didit.sdk.R
import me.didit.sdk.ui.components.FlowMarkTone

/** The flow outcome kinds. */
internal enum class ResultKind(
    val tone: FlowMarkTone,
    @DrawableRes val icon: Int,
    @StringRes val title: Int,
    @StringRes val text: Int,
    /** Whether the session reference is shown. */
    val showsReference: Boolean = false,
    /** false for the dead-end outcomes. */
    val primaryAction: Boolean = true,
    /** Text for when no reference is available. Falls back to [text]. */
    @StringRes val textNoReference: Int = text,
) {
    /**
     * Uses the defaults: no reference shown, and the primary action is kept.
     */
    APPROVED(FlowMarkTone.OK, R.drawable.didit_ic_flow_check, R.string.didit_flow_result_approved_title, R.string.didit_flow_result_approved_text),
    /**
     * Shows the session reference. When none exists, the text switches to the no-reference string.
     */
    DECLINED(FlowMarkTone.BAD, R.drawable.didit_ic_flow_x, R.string.didit_flow_result_declined_title, R.string.didit_flow_result_declined_text, showsReference = true, textNoReference = R.string.didit_flow_result_declined_text_no_reference),
    /** In-review verdict. */
    IN_REVIEW(FlowMarkTone.REVIEW, R.drawable.didit_ic_flow_clock, R.string.didit_flow_result_review_title, R.string.didit_flow_result_review_text, showsReference = true, textNoReference = R.string.didit_flow_result_review_text_no_reference),
    /**
     * Same check icon as APPROVED, but in the INFO tone. It shows no reference and keeps the
     * primary action.
     */
    SUBMITTED(FlowMarkTone.INFO, R.drawable.didit_ic_flow_check, R.string.didit_flow_result_submitted_title, R.string.didit_flow_result_submitted_text),
    /** Expired/abandoned — neutral tone, no primary action. */
    EXPIRED(FlowMarkTone.NEUTRAL, R.drawable.didit_ic_flow_clock, R.string.didit_flow_result_expired_title, R.string.didit_flow_result_expired_text, primaryAction = false),
    /** Expired ID document — neutral tone, no primary action, same as [EXPIRED]. */
    ID_EXPIRED(FlowMarkTone.NEUTRAL, R.drawable.didit_ic_flow_doc_id_card, R.string.didit_done_kyc_expired_title, R.string.didit_flow_result_id_expired_text, primaryAction = false);
}
