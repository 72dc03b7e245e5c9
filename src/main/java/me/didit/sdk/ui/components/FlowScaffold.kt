package me.didit.sdk.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowDimens
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The flow screen shell inside [ScreenContainer]: the [header], an optional fixed [aboveContent],
 * the [content] (scrolling when [scrollable], vertically centered when [center]) and a footer of
 * [actions], the optional [bottomBar] and the powered-by line. While not [contentActive] the
 * content takes no focus and is hidden from accessibility. [topBar], [body], [footer],
 * [centerContent] and [contentHorizontalAlignment] are the same inputs under the names some
 * callers use.
 */
@Composable
internal fun FlowScaffold(
    modifier: Modifier = Modifier,
    header: @Composable () -> Unit = {},
    aboveContent: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
    actions: @Composable ColumnScope.() -> Unit = {},
    bottomBar: (@Composable () -> Unit)? = null,
    center: Boolean = false,
    scrollable: Boolean = true,
    scrollState: ScrollState = rememberScrollState(),
    horizontalAlignment: Alignment.Horizontal = Alignment.Start,
    contentActive: Boolean = true,
    topBar: @Composable () -> Unit = header,
    body: @Composable ColumnScope.() -> Unit = content,
    footer: @Composable ColumnScope.() -> Unit = actions,
    centerContent: Boolean = center,
    contentHorizontalAlignment: Alignment.Horizontal = horizontalAlignment,
) {
    ScreenContainer(modifier) {
        topBar()
        aboveContent?.let {
            Column(Modifier.fillMaxWidth().padding(horizontal = FlowDimens.sidePadding), content = it)
        }
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // At least the viewport tall, so centered content sits mid-screen until it scrolls.
            Column(
                modifier = Modifier
                    .scrollFadingEdge(ThemeManager.background, scrollState)
                    .then(if (scrollable) Modifier.verticalScroll(scrollState) else Modifier)
                    .fillMaxWidth()
                    .heightIn(min = maxHeight)
                    .then(
                        if (contentActive) Modifier
                        else Modifier.focusProperties { onEnter = { cancelFocusChange() } }.focusGroup().clearAndSetSemantics {},
                    )
                    .padding(horizontal = FlowDimens.sidePadding, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(
                    FlowDimens.bodyGap,
                    if (centerContent) Alignment.CenterVertically else Alignment.Top,
                ),
                horizontalAlignment = contentHorizontalAlignment,
                content = body,
            )
        }
        VfFooter(emptyList()) {
            footer()
            bottomBar?.invoke()
        }
    }
}

/**
 * A centered one-message screen on [FlowScaffold]: a top bar with [onBack] / [onClose], the hero
 * ([icon], [hero] or [animation]), the [title] and [text], then the [reference] (or [kicker]),
 * [extraSlot] and [belowBox] slots, with [actions] (or [footer]) in the footer.
 */
@Composable
internal fun FlowAlertScreen(
    title: String,
    modifier: Modifier = Modifier,
    text: String? = null,
    icon: @Composable () -> Unit = {},
    onBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    reference: @Composable () -> Unit = {},
    extraSlot: @Composable () -> Unit = {},
    belowBox: @Composable () -> Unit = {},
    body: String? = text,
    hero: @Composable () -> Unit = icon,
    animation: @Composable () -> Unit = hero,
    kicker: @Composable () -> Unit = reference,
    footer: @Composable ColumnScope.() -> Unit = {},
    actions: @Composable ColumnScope.() -> Unit = footer,
) {
    val colors = FlowColors.current
    FlowScaffold(
        modifier = modifier,
        header = { FlowTopBar(onBack = onBack, onClose = onClose) },
        center = true,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = {
            // A bare icon in the hero slot takes the heading color.
            CompositionLocalProvider(LocalContentColor provides colors.heading) { animation() }
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = title,
                    style = FlowType.title,
                    color = colors.heading,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().semantics { heading() },
                )
                body?.let {
                    Text(it, style = FlowType.lede, color = colors.textSubtle, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
                }
            }
            kicker()
            extraSlot()
            belowBox()
        },
        actions = actions,
    )
}
