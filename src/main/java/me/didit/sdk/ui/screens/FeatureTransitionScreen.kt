/*
 * Renders the screen shown before a feature repeats in the flow, with a hero, centered title and
 * text, a step checklist and a continue button. FeatureTransitionScreen builds its copy from the
 * node, the app name and the session's questionnaire title, and logs one step view per node. It
 * then picks the hero: RepeatVideo for ID verification, RepeatArt for every other feature.
 * RepeatArt draws two RepeatTile instances and a row of progress pills. The close and continue
 * actions only forward to the callbacks the caller passes in.
 */
package me.didit.sdk.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.features.face.ui.LoopingVideoWithPoster
import me.didit.sdk.ui.components.FlowButton
import me.didit.sdk.ui.components.FlowCheck
import me.didit.sdk.ui.components.FlowCheckState
import me.didit.sdk.ui.components.FlowCounterChip
import me.didit.sdk.ui.components.FlowScaffold
import me.didit.sdk.ui.components.FlowTopBar
import me.didit.sdk.ui.components.animationsDisabled
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.flow.NodePosition
import me.didit.sdk.ui.flow.getFlowAppName
import me.didit.sdk.ui.flow.flowIcon
import me.didit.sdk.ui.flow.repeatCopy
import me.didit.sdk.ui.flow.stepWords
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

// Width / height of the repeat video frame.
private const val VIDEO_ASPECT = 2.0588236f

/**
 * Shared by both heroes so the clip and the border of RepeatVideo follow the same rounded outline.
 */
private val ArtShape = RoundedCornerShape(20.dp)

/**
 * Transition shown before a repeated feature: a hero (video or icon art), the repeat copy and a
 * checklist of the steps up to the current one.
 */
@Composable
fun FeatureTransitionScreen(
    node: NodePosition,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
    onContinue: () -> Unit,
) {
    val c = FlowColors.current
    // The session may be null; the questionnaire title then reaches repeatCopy as null.
    val session = DiditSdk.sessionStepData
    val copy = repeatCopy(node.feature, getFlowAppName(), session?.questionnaire?.title, node)
    // Keyed on node, so the view event is sent on first composition and again only when a node
    // that is not equal to the previous one arrives, not on every recomposition.
    LaunchedEffect(node) { EventService.stepViewed("transition", node.index, node.total) }
    FlowScaffold(
        topBar = { FlowTopBar(null, onClose = onClose, currentStep = currentStep, totalSteps = totalSteps) },
        scrollable = true,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = {
            stepWords(node)?.let { FlowCounterChip(it) }

            // Hero: the looping video for a repeated ID verification, the icon plate otherwise.
            if (node.feature == FeatureType.ID_VERIFICATION) {
                RepeatVideo()
            } else {
                RepeatArt(node)
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(copy.title, color = c.heading, textAlign = TextAlign.Center, style = FlowType.title)
                Text(copy.text, color = c.textSubtle, textAlign = TextAlign.Center, style = FlowType.lede)
            }

            // Checklist: earlier steps are done, the current one is running.
            Column(
                modifier = Modifier.widthIn(max = 300.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The range runs 1..node.index, so index 3 gives steps 1 and 2 as DONE and step 3
                // as RUNNING; an index below 1 leaves the range empty and shows no rows.
                for (i in 1..node.index) {
                    // Only the index changes, so stepWords labels each earlier step with the same
                    // feature and total as the current node.
                    val step = node.copy(index = i)
                    // When stepWords returns null, the screen title is used instead, so several
                    // rows can show the same label.
                    val label = stepWords(step) ?: copy.title
                    FlowCheck(label, if (i < node.index) FlowCheckState.DONE else FlowCheckState.RUNNING)
                }
            }
        },
        footer = { FlowButton(stringResource(R.string.didit_common_continue), onContinue) },
    )
}

/**
 * Looping video hero for a repeated ID verification, with a theme-matched poster. The video
 * plays only outside previews and when system animations are enabled.
 */
@Composable
private fun RepeatVideo() {
    val ctx = LocalContext.current
    val c = FlowColors.current
    val dark = c.isDark
    val repeatVideoLabel = stringResource(R.string.didit_flow_repeat_id_video_label)
    // In previews LocalInspectionMode is true, so the video never plays there and only the poster
    // path is used.
    val playVideo = if (!LocalInspectionMode.current) {
        // Read once and kept for the lifetime of this composition.
        val capturedAnimationsOff = remember { animationsDisabled(ctx) }
        !capturedAnimationsOff
    } else {
        false
    }
    val shape = ArtShape
    // The fixed 170dp height matches RepeatArt, so the hero keeps its size whichever feature
    // repeats. Clip comes before background so the plate color follows the rounded corners.
    // Merging descendants makes the whole hero read as one image carrying the label.
    Box(
        modifier = Modifier.fillMaxWidth().height(170.dp).clip(shape)
            .background(c.plate)
            .border(1.dp, c.plateLine, shape)
            .semantics(mergeDescendants = true) {
                contentDescription = repeatVideoLabel
                role = Role.Image
            },
    ) {
        // Height follows width divided by VIDEO_ASPECT: for example, 340dp of width gives about
        // 165dp, which fits inside the 170dp plate.
        Box(
            modifier = Modifier.align(Alignment.Center).fillMaxWidth().aspectRatio(VIDEO_ASPECT),
        ) {
            // The raw video and the poster drawable are both chosen by c.isDark, so the frame and
            // its poster come from the same theme variant.
            LoopingVideoWithPoster(
                if (dark) R.raw.didit_repeat_second_dark else R.raw.didit_repeat_second_light,
                playVideo,
                Modifier.matchParentSize(),
            ) {
                // No content description here because the outer semantics already carries the
                // video label.
                Image(
                    painterResource(if (dark) R.drawable.didit_repeat_second_poster_dark else R.drawable.didit_repeat_second_poster_light),
                    null,
                    Modifier.matchParentSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * Icon plate for repeated features without a video: the feature tile before and after (badged
 * with the current step), and a pill row showing progress through all steps.
 */
@Composable
private fun RepeatArt(node: NodePosition) {
    val c = FlowColors.current
    // DOCUMENT_AI uses a fixed file icon instead of its flowIcon; every other feature uses its own
    // icon.
    val icon = if (node.feature == FeatureType.DOCUMENT_AI) R.drawable.didit_ic_flow_file_text else node.feature.flowIcon
    val shape = ArtShape
    Column(
        // Decorative: hidden from accessibility.
        modifier = Modifier.fillMaxWidth().height(170.dp).clip(shape).background(c.plate)
            .clearAndSetSemantics {},
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
            // The left tile has a null index, so it gets the neutral colors and a check badge.
            RepeatTile(icon, null)
            Icon(painterResource(R.drawable.didit_ic_flow_arrow_right), null, Modifier.size(22.dp), tint = c.textFaint)
            // The right tile gets node.index, so it is highlighted in the accent color and badged
            // with that number.
            RepeatTile(icon, node.index)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // One pill per step from 1 to node.total. For example, index 2 of 4 gives a green 8dp
            // pill, an accent 22dp pill, then two lineStrong 8dp pills. A total below 1 draws no
            // pills.
            for (i in 1..node.total) {
                Box(
                    modifier = Modifier
                        .size(width = if (i == node.index) 22.dp else 8.dp, height = 8.dp)
                        .background(
                            when {
                                i < node.index -> c.success
                                i == node.index -> c.accent
                                else -> c.lineStrong
                            },
                            RoundedCornerShape(4.dp),
                        ),
                )
            }
        }
    }
}

/** Feature tile; with an [index] it is highlighted and badged with the number, otherwise badged with a check. */
@Composable
private fun RepeatTile(icon: Int, index: Int?) {
    val c = FlowColors.current
    val shape = RoundedCornerShape(24.dp)
    // The outer box has the tile's size and no clip, so the badge, offset 8dp right and 8dp up
    // from the top end, overhangs the tile's corner.
    Box(modifier = Modifier.size(108.dp), contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .size(108.dp)
                .background(if (index != null) c.accentSoft else c.surface2, shape)
                .border(2.dp, if (index != null) c.accent else c.line, shape),
            contentAlignment = Alignment.Center,
        ) { Icon(painterResource(icon), null, Modifier.size(40.dp), tint = if (index != null) c.accent else c.textSubtle) }
        Box(
            modifier = Modifier.align(Alignment.TopEnd).offset(8.dp, (-8).dp).size(24.dp)
                .background(if (index != null) c.accent else c.successBg, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // With an index, the badge shows its number on the accent circle; without one, it
            // shows a check on the success background.
            if (index != null) Text("$index", color = c.onAccent, style = FlowType.chip)
            else Icon(painterResource(R.drawable.didit_ic_flow_check), null, Modifier.size(14.dp), tint = c.success)
        }
    }
}
