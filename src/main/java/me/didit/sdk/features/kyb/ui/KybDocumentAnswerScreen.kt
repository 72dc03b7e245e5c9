/*
 * Shows the outcome of a KYB document upload, with two layouts chosen by answer.noUploadsLeft.
 * KybDocumentAnswerContent supplies the localized title, description and primary label. This
 * composable wires the callbacks, the mark tone and the attempts chip. While uploads remain, the
 * user can retry or view accepted documents; otherwise the footer offers only onContinue.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybDocumentAnswerContent
import me.didit.sdk.models.kyb.KybDocumentAnswer
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.FlowMarkTone
import me.didit.sdk.ui.components.VfAction
import me.didit.sdk.ui.components.VfChip
import me.didit.sdk.ui.components.VfHead
import me.didit.sdk.ui.components.VfMark
import me.didit.sdk.ui.components.VfScreen

/**
 * Outcome screen for a KYB document upload with the design-system chrome
 * (step header + status mark + footer actions). Content resolved by
 * [KybDocumentAnswerContent].
 */
@Composable
fun KybDocumentAnswerScreen(
    answer: KybDocumentAnswer,
    currentStep: Int,
    totalSteps: Int,
    onUpload: () -> Unit,
    onSeeAccepted: () -> Unit,
    onContinue: () -> Unit,
    onClose: (() -> Unit)?,
) {
    val ctx = LocalContext.current
    val content = KybDocumentAnswerContent.from(ctx, answer)
    val noUploadsLeft = answer.noUploadsLeft

    // The header back slot opens the accepted-documents view; passing null removes it once no
    // uploads are left.
    val headerStartAction = if (noUploadsLeft) null else onSeeAccepted

    // The primary action always comes first with the content.action label, and its callback
    // switches from onUpload to onContinue when uploads run out.
    val footerActions = buildList {
        add(
            VfAction(
                label = content.action,
                onClick = if (noUploadsLeft) onContinue else onUpload,
            ),
        )
        // This quiet button repeats the header's onSeeAccepted and is added only while uploads
        // remain.
        if (!noUploadsLeft) {
            add(
                VfAction(
                    label = stringResource(R.string.didit_kyb_answer_see_accepted),
                    style = FlowButtonKind.QUIET,
                    onClick = onSeeAccepted,
                ),
            )
        }
    }

    VfScreen(
        header = {
            FeatureStepsHeader(
                step = currentStep,
                totalSteps = totalSteps,
                onBack = headerStartAction,
                onClose = onClose,
            )
        },
        actions = footerActions,
        center = true,
    ) {
        // NEUTRAL tone marks the exhausted state and REVIEW the state where more uploads are
        // possible.
        VfMark(
            icon = R.drawable.didit_ic_vf_file_check,
            tone = if (noUploadsLeft) FlowMarkTone.NEUTRAL else FlowMarkTone.REVIEW,
            size = 56.dp,
            iconSize = 26.dp,
        )
        VfHead(title = content.title, description = content.description)

        // Remaining-attempts chip (hidden when negative or when no uploads are left)
        val left = answer.uploadsLeft
        // The count is passed twice, once as the plural quantity and once as the format argument.
        // For example, 2 selects the plural form and prints 2, while null or -1 shows no chip.
        if (left != null && left >= 0 && !noUploadsLeft) {
            VfChip(
                text = pluralStringResource(
                    R.plurals.didit_kyb_answer_uploads_left,
                    left,
                    left,
                ),
                icon = R.drawable.didit_ic_vf_rotate_cw,
            )
        }
    }
}
