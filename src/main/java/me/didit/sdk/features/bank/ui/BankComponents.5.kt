package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.ui.components.FlowButtonKind
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.VfAction
import me.didit.sdk.ui.components.VfFooter
import me.didit.sdk.ui.components.VfNote
import me.didit.sdk.ui.theme.ThemeManager

private val CONSENT_SIDE_PADDING = 17.dp

// Footer of the bank screen: either the shared VfFooter, or a custom layout with
// the optional note (inline icon), the action buttons and the powered-by line.
@Composable
private fun BankFooter(
    note: BankNote?,
    buttons: List<BankButton>,
    useVfFooter: Boolean = true,
) {
    // While one button is loading, all others are disabled.
    val busy = buttons.any { it.loading }
    if (useVfFooter) {
        val actions = buttons.map {
            // A button stays enabled only if its own flag allows it and either nothing is loading
            // or it is the loading one. With two buttons where the second is loading, the first is
            // disabled and the second stays enabled.
            VfAction(
                it.text,
                if (it.primary) FlowButtonKind.PRIMARY else FlowButtonKind.QUIET,
                it.enabled && (!busy || it.loading),
                it.loading,
                onClick = it.onClick,
            ).apply { expandForText = true }
        }
        // A null note yields a null slot, so VfFooter gets no note content.
        val privacy: (@Composable ColumnScope.() -> Unit)? = note?.let { item ->
            {
                VfNote(item.text, trailingImage = item.icon)
            }
        }
        VfFooter(actions = actions, note = privacy)
        // Return so the custom layout below is not drawn as well.
        return
    }
    // One measurer is shared by every button in the list.
    val titleTypography = rememberTextMeasurer()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(bankPalette().separator),
        )
        if (note != null) {
            val disclaimer = buildAnnotatedString {
                // The key must match the key in the map below, or the icon slot has no content to
                // draw.
                appendInlineContent("note-icon")
                append(note.text)
            }
            // The placeholder is 21sp wide while the icon is 14dp. That leaves a gap before the
            // text, and the gap changes with font scale because only the placeholder is in sp.
            val allowance =
                mapOf(
                    "note-icon" to
                        InlineTextContent(
                            Placeholder(21.sp, 14.sp, PlaceholderVerticalAlign.TextCenter),
                        ) {
                            // Fill the placeholder and pin the icon to the start, so the spare
                            // width falls between the icon and the text.
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                                Icon(
                                    painter = painterResource(note.icon),
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = ThemeManager.surface1,
                                )
                            }
                        },
                )
            Text(
                text = disclaimer,
                modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(start = CONSENT_SIDE_PADDING, top = 9.dp, end = CONSENT_SIDE_PADDING),
                color = ThemeManager.surface1,
                textAlign = TextAlign.Center,
                style = noteStyle().copy(lineBreak = LineBreak.Heading),
                inlineContent = allowance,
            )
        }
        if (buttons.isNotEmpty()) {
            Column(
                modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(
                        start = CONSENT_SIDE_PADDING,
                        top = if (note != null) 12.dp else 26.dp,
                        end = CONSENT_SIDE_PADDING,
                    ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                buttons.forEach { item ->
                    BoxWithConstraints(Modifier.fillMaxWidth()) {
                        // This receives the footer-wide busy flag rather than the item's own
                        // loading flag.
                        BankFooterButton(
                            item = item,
                            loading = busy,
                            typography = titleTypography,
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        PoweredByView(
            labelStyle = boardText(fontSize = 12.sp, lineHeight = 18.sp, letterSpacing = 0.sp),
        )
        Spacer(Modifier.height(9.dp))
    }
}
