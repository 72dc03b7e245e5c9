package me.didit.sdk.features.document

import me.didit.sdk.R
import me.didit.sdk.features.document.upload.UploadStatusState

/**
 * The single model behind every "something is wrong" screen of the document flow. Only the copy, the
 * optional sample image and the action list change between problems, so one renderer can draw them all.
 *
 * Each problem is derived from what actually went wrong via [of].
 */
data class DocumentProblem(
    /** `What happened?` heading, or null for a problem that gets no heading. */
    val title: Int?,
    /** The body text, or null when there is none. */
    val body: Int?,
    /** Which bad-photo mock to draw, or null when the screen has no photo. */
    val example: DocumentExample? = null,
    /** The action buttons, in the order the renderer draws them. */
    val actions: List<DocumentAction>,
    /** Whether the screen puts a country row above the bullets. */
    val showsCountry: Boolean = false,
    /**
     * How many of this capture's tries are left, or null to draw no hint. Set only when the first action
     * is a retry, and null when the platform reports no count.
     */
    val triesLeft: Int? = null,
    /**
     * True once the capture has used up all its tries — the flow is no longer retryable. A flag rather
     * than [triesLeft] reaching zero, because [triesLeft] is unset on problems whose first action is not
     * a retry.
     */
    val outOfTries: Boolean = false,
) {
    companion object {
        /**
         * The problem that explains [state], or null when there is nothing to explain.
         *
         * The returned problem also carries [DocumentProblem.triesLeft], set from the failure's
         * [UploadStatusState.Error.attemptsRemaining] whenever its first action is a retry.
         *
         * [canChooseAnother] adds the "Choose another document" escape to every problem that has one.
         * [canChangeCountry] adds "Change country" to the not-accepted screen. [canUploadInstead] adds the
         * upload-instead escape to the out-of-tries screen.
         *
         * An exhausted capture swaps in the terminal problem — upload-instead first, so it leads, and
         * "choose another document" beneath it.
         */
        fun of(
            state: UploadStatusState,
            passport: Boolean,
            canChooseAnother: Boolean,
            canChangeCountry: Boolean = false,
            canUploadInstead: Boolean = false,
        ): DocumentProblem? {
            // Holds at most one action, so every problem appends it after its own actions, or adds
            // nothing.
            val another = listOfNotNull(DocumentAction.CHOOSE_ANOTHER.takeIf { canChooseAnother })
            val error = state as? UploadStatusState.Error
            val tries = error?.attemptsRemaining

            // Only an exact zero counts as exhausted; a null count (no count reported, or no Error
            // state) keeps the normal problem.
            if (tries != 0) {
                val base = withoutTries(state, passport, canChangeCountry, another) ?: return null
                // The tries hint is only shown where the first action is a retry it can label.
                val countedAsRetries = tries != null && base.actions.firstOrNull() in RETRIES
                // Copied rather than rebuilt, so the rest of the problem stays exactly as
                // withoutTries made it.
                return base.copy(triesLeft = if (countedAsRetries) tries else null)
            }

            // With neither canUploadInstead nor canChooseAnother, this screen carries no actions
            // at all.
            return DocumentProblem(
                title = R.string.didit_doc_problem_out_of_tries_title,
                body = R.string.didit_doc_problem_out_of_tries_body,
                actions = listOfNotNull(
                    DocumentAction.UPLOAD_INSTEAD.takeIf { canUploadInstead },
                ) + another,
                outOfTries = true,
            )
        }

        /** The problem with its tries left unreported — [of] adds the count where it applies. */
        private fun withoutTries(
            state: UploadStatusState,
            passport: Boolean,
            canChangeCountry: Boolean,
            another: List<DocumentAction>,
        ): DocumentProblem? = when {
            // The document type is not accepted.
            state is UploadStatusState.DocumentNotAllowedError -> DocumentProblem(
                title = R.string.didit_doc_problem_not_accepted_title,
                body = R.string.didit_doc_problem_not_accepted_body,
                showsCountry = true,
                actions = (another + listOfNotNull(DocumentAction.CHANGE_COUNTRY.takeIf { canChangeCountry }))
                    .ifEmpty { listOf(DocumentAction.TRY_AGAIN) },
            )

            // Match on the platform's error code.
            state is UploadStatusState.Error -> {
                // Trimmed and upper-cased so spacing and case in the code don't matter. A missing
                // code matches no set and lands in the untitled fallback.
                val code = state.code?.trim()?.uppercase() ?: ""
                when {
                    // Order decides the winner. Matching is by substring, so a code holding
                    // several known codes takes the first branch it hits.
                    code matches BLURRY -> DocumentProblem(
                        title = R.string.didit_doc_problem_blurry_title,
                        body = if (passport) R.string.didit_doc_problem_blurry_body_passport
                        else R.string.didit_doc_problem_blurry_body_card,
                        example = DocumentExample.BLUR,
                        actions = listOf(DocumentAction.TRY_AGAIN) + another,
                    )
                    // Like blurry and glare, this one has a sample image. The screen-capture
                    // problem below has none.
                    code matches CUT_OFF -> DocumentProblem(
                        title = R.string.didit_doc_problem_cut_title,
                        body = R.string.didit_doc_problem_cut_body,
                        example = DocumentExample.CUT,
                        actions = listOf(DocumentAction.TRY_AGAIN) + another,
                    )
                    code matches GLARE -> DocumentProblem(
                        title = R.string.didit_doc_problem_glare_title,
                        body = R.string.didit_doc_problem_glare_body,
                        example = DocumentExample.GLARE,
                        actions = listOf(DocumentAction.TRY_AGAIN) + another,
                    )
                    code matches SCREEN -> DocumentProblem(
                        title = R.string.didit_doc_problem_screen_title,
                        body = R.string.didit_doc_problem_screen_body,
                        actions = listOf(DocumentAction.TRY_AGAIN) + another,
                    )
                    // Retaking an expired document cannot help, so a retry is offered only when
                    // there is no other escape.
                    code matches EXPIRED -> DocumentProblem(
                        title = R.string.didit_doc_problem_expired_title,
                        body = R.string.didit_doc_problem_expired_body,
                        actions = another.ifEmpty { listOf(DocumentAction.TRY_AGAIN) },
                    )
                    // The back was sent where the front was expected.
                    code matches WRONG_SIDE -> DocumentProblem(
                        title = R.string.didit_doc_problem_wrong_side_title,
                        body = R.string.didit_doc_problem_wrong_side_body,
                        actions = listOf(DocumentAction.PHOTOGRAPH_FRONT) + another,
                    )
                    // Photographing the back is counted as a retry in RETRIES, so this screen can
                    // show the tries hint.
                    code.contains("FRONT_SIDE_UPLOADED_WHEN_BACK_EXPECTED") -> DocumentProblem(
                        title = R.string.didit_doc_problem_front_again_title,
                        body = R.string.didit_doc_problem_front_again_body,
                        actions = listOf(DocumentAction.PHOTOGRAPH_BACK) + another,
                    )
                    // An unknown error still needs somewhere safe to go.
                    else -> DocumentProblem(
                        title = null,
                        body = null,
                        actions = listOf(DocumentAction.TRY_AGAIN) + another,
                    )
                }
            }

            else -> null
        }

        /**
         * Substring test, so "ERR_IMAGE_TOO_BLURRY_2" still matches BLURRY. An empty code contains
         * no entry and matches nothing.
         */
        private infix fun String.matches(codes: Set<String>): Boolean = codes.any { contains(it) }

        // Codes from the platform's error response.
        private val BLURRY = setOf("IMAGE_TOO_BLURRY")
        private val CUT_OFF = setOf("DOCUMENT_NOT_FULLY_VISIBLE")
        private val GLARE = setOf("IMAGE_TOO_BRIGHT")
        /**
         * A screen capture and a printed copy share one problem screen.
         */
        private val SCREEN = setOf("SCREEN_CAPTURE_DETECTED", "PRINTED_COPY_DETECTED")
        private val EXPIRED = setOf("DOCUMENT_EXPIRED")
        /**
         * A missing portrait is treated the same as a back uploaded in place of the front.
         */
        private val WRONG_SIDE = setOf("BACK_SIDE_UPLOADED_WHEN_FRONT_EXPECTED", "PORTRAIT_IMAGE_NOT_DETECTED")
        /**
         * First actions that may carry the tries hint. No other first action gets the count.
         */
        private val RETRIES = setOf(DocumentAction.TRY_AGAIN, DocumentAction.PHOTOGRAPH_BACK)
    }
}
