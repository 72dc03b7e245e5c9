/*
 * Holds the document problem view's fixed composable lambdas: two step progress headers, two
 * problem marks with different icons and tones, and choice tiles for the upload and passport
 * drawables.
 */
package me.didit.sdk.features.document.components

import androidx.compose.runtime.Composable

import me.didit.sdk.R
import me.didit.sdk.ui.components.ProblemMark
import me.didit.sdk.ui.components.ProblemTone
import me.didit.sdk.ui.components.StepProgressHeader

object `ComposableSingletons$DocumentProblemViewKt` {

    internal val `lambda-1`: @Composable () -> Unit = {
        StepProgressHeader()
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        ProblemMark(R.drawable.didit_ic_vf_alert, ProblemTone.REVIEW)
    }

    /**
     * Same content as lambda-1, kept as a separate field.
     */
    internal val `lambda-3`: @Composable () -> Unit = {
        StepProgressHeader()
    }

    /**
     * Pairs the ban icon with ProblemTone.NEUTRAL, unlike lambda-2's alert icon with REVIEW.
     */
    internal val `lambda-4`: @Composable () -> Unit = {
        ProblemMark(R.drawable.didit_ic_vf_ban, ProblemTone.NEUTRAL)
    }

    internal val `lambda-5`: @Composable () -> Unit = {
        ChoiceTile(R.drawable.didit_ic_vf_upload)
    }

    internal val `lambda-6`: @Composable () -> Unit = {
        ChoiceTile(R.drawable.didit_ic_vf_doc_passport)
    }
}
