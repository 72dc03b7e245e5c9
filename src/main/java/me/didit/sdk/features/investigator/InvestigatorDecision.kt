/*
 * Carries a decision as read from JSON through Gson field names and derives what a screen shows
 * from it. The copy map supplies text keyed by outcome and by "contest", and the derived
 * properties read it on each access rather than caching.
 */
package me.didit.sdk.features.investigator

import com.google.gson.annotations.SerializedName
import me.didit.sdk.models.session.WhiteLabelCustomizationRaw

/** A decision letter. */
data class InvestigatorDecision(
    @SerializedName("outcome") val outcome: String,
    @SerializedName("automated") val automated: Boolean,
    @SerializedName("decided_at") val decidedAt: String?,
    @SerializedName("principles") val principles: List<String>?,
    @SerializedName("what_would_change") val whatWouldChange: List<String>?,
    @SerializedName("details_withheld") val detailsWithheld: Boolean,
    @SerializedName("language") override val language: String,
    @SerializedName("organization_name") override val organizationName: String,
    @SerializedName("customization") override val customization: WhiteLabelCustomizationRaw?,
    @SerializedName("copy") val copy: Map<String, String>,
    @SerializedName("contest") val contest: Contest,
) : InvestigatorPayload {

    data class Contest(
        @SerializedName("allowed") val allowed: Boolean,
        @SerializedName("contested_at") val contestedAt: String?,
        @SerializedName("max_text_length") val maxTextLength: Int,
    )

    /** The headline copy for the outcome; empty when there is none. */
    val headline: String get() = copy[outcome].orEmpty()

    /** The principles without the headline and the contest line. */
    val reasons: List<String>
        get() {
            val verdict = copy["contest"]
            /**
             * Null principles give an empty list, and an entry is dropped when it equals the
             * headline or the contest copy, so outcome "x" with copy {x: "A"} turns principles [A,
             * B] into [B].
             */
            return (principles ?: emptyList()).filter { it != headline && it != verdict }
        }

    /**
     * True only while allowed and no contest time is recorded, so a contested decision stays
     * closed.
     */
    val canContest: Boolean get() = contest.allowed && contest.contestedAt == null
}
