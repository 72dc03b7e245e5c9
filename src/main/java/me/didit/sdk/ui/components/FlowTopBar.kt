package me.didit.sdk.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowDimens
import me.didit.sdk.ui.theme.FlowMotion
import me.didit.sdk.ui.theme.FlowType

/** The header data of the running flow; a default [FlowChrome] outside any provider. */
internal val LocalFlowChrome = compositionLocalOf { FlowChrome() }

/**
 * The flow's top bar, laid out by [FlowBarMeasurePolicy]: back at the start, step progress in the
 * middle while [totalSteps] is positive, and the [LocalFlowChrome] language badge plus close at
 * the end. [step] is [currentStep] under the name some callers use.
 */
@Composable
internal fun FlowTopBar(
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    currentStep: Int = 0,
    totalSteps: Int = 0,
    modifier: Modifier = Modifier,
    step: Int = currentStep,
) {
    val chrome = LocalFlowChrome.current
    Layout(
        content = {
            Box {
                onBack?.let {
                    FlowIconButton(R.drawable.didit_ic_flow_chevron_left, stringResource(R.string.didit_common_back), it, autoMirror = true)
                }
            }
            Box { if (totalSteps > 0) StepProgressBar(step, totalSteps, chrome.keepsStepLabelWhole) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                chrome.languageCode?.let { LanguageBadge(it, chrome) }
                onClose?.let {
                    FlowIconButton(R.drawable.didit_ic_flow_x, stringResource(R.string.didit_common_close), it, size = 20.dp)
                }
            }
        },
        measurePolicy = FlowBarMeasurePolicy,
        modifier = modifier.fillMaxWidth().heightIn(min = FlowDimens.barHeight).padding(horizontal = 8.dp),
    )
}

/** "Step n of m" over a thin bar that eases to n/m; the label stays on one line unless [whole]. */
@Composable
private fun StepProgressBar(step: Int, total: Int, whole: Boolean) {
    val colors = FlowColors.current
    val fraction by animateFloatAsState(
        targetValue = (step.toFloat() / total).coerceIn(0f, 1f),
        animationSpec = tween(FlowMotion.SLOW, easing = FlowMotion.standard),
        label = "step_progress",
    )
    val label = stringResource(R.string.didit_flow_step_progress, step, total)
    Column(
        modifier = Modifier.widthIn(max = FlowDimens.progressMaxWidth).semantics(mergeDescendants = true) {
            progressBarRangeInfo = ProgressBarRangeInfo(step.toFloat(), 0f..total.toFloat())
        },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = label.uppercase(LocalConfiguration.current.locales[0]),
            style = FlowType.progress,
            color = colors.textSubtle,
            maxLines = if (whole) Int.MAX_VALUE else 1,
            overflow = TextOverflow.Ellipsis,
        )
        Box(Modifier.fillMaxWidth().height(3.dp).clip(CircleShape).background(colors.line)) {
            Box(Modifier.fillMaxWidth(fraction).fillMaxHeight().background(colors.accentFill))
        }
    }
}

/** The language pill: the current [code]; tinted while the language sheet is open. */
@Composable
private fun LanguageBadge(code: String, chrome: FlowChrome) {
    val colors = FlowColors.current
    val title = stringResource(R.string.didit_flow_language_title)
    Box(
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .height(32.dp)
            .then(chrome.languageFocus?.let { Modifier.focusRequester(it) } ?: Modifier)
            .clip(CircleShape)
            .background(if (chrome.languageOpen) colors.accentSoft else colors.chip)
            .clickable(role = Role.Button, onClickLabel = title, onClick = chrome.onLanguage)
            .semantics { contentDescription = "$title: $code" }
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = code, style = FlowType.pill, color = if (chrome.languageOpen) colors.accent else colors.heading)
    }
}
