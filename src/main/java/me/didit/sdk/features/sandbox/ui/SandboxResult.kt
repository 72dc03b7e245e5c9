/*
 * Lists the three sandbox outcomes a tester can pick. Each constant ties an outcome label to the
 * string, icon and tone resources used to draw it. ResultPageOption reads title, text, icon and
 * tone to build its row.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import me.didit.sdk.R
import me.didit.sdk.ui.components.FlowMarkTone

/**
 * status is written in display case with spaces, such as "In Review", so it does not match the
 * constant name and cannot be recovered from name().
 */
enum class SandboxResult(
    val status: String,
    @StringRes val title: Int,
    @StringRes val text: Int,
    @DrawableRes val icon: Int,
    val tone: FlowMarkTone,
    @StringRes val scenarioTitle: Int,
    @StringRes val scenarioCaption: Int,
) {
    /**
     * APPROVED reuses the generic picker-choose and result-caption strings for its scenario title
     * and caption, not approved-specific ones.
     */
    APPROVED(
        status = "Approved",
        title = R.string.didit_sandbox_result_approved,
        text = R.string.didit_sandbox_result_approved_text,
        icon = R.drawable.didit_ic_flow_check,
        tone = FlowMarkTone.OK,
        scenarioTitle = R.string.didit_sandbox_picker_choose,
        scenarioCaption = R.string.didit_sandbox_result_caption,
    ),
    /**
     * IN_REVIEW pairs the clock icon with the REVIEW tone.
     */
    IN_REVIEW(
        status = "In Review",
        title = R.string.didit_sandbox_result_review,
        text = R.string.didit_sandbox_result_review_text,
        icon = R.drawable.didit_ic_flow_clock,
        tone = FlowMarkTone.REVIEW,
        scenarioTitle = R.string.didit_sandbox_scenario_title_review,
        scenarioCaption = R.string.didit_sandbox_scenario_caption_review,
    ),
    /**
     * DECLINED takes its title from the picker outcome string, while the other two take theirs
     * from result strings.
     */
    DECLINED(
        status = "Declined",
        title = R.string.didit_sandbox_picker_outcome_declined,
        text = R.string.didit_sandbox_result_declined_text,
        icon = R.drawable.didit_ic_flow_x,
        tone = FlowMarkTone.BAD,
        scenarioTitle = R.string.didit_sandbox_scenario_title_declined,
        scenarioCaption = R.string.didit_sandbox_scenario_caption_declined,
    ),
}
