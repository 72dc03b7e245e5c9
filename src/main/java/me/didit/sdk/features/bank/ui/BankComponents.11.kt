package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Note line with a leading icon. The optional [link] is appended after the
 * text as a clickable, semi-bold span.
 */
@Composable
fun BankTextNote(
    text: String,
    topPadding: Dp = 14.dp,
    iconRes: Int = R.drawable.didit_ic_bank_info,
    onClick: (() -> Unit)? = null,
    link: Pair<String, () -> Unit>? = null
) {
    // Listener is re-created only when the linkClick instance changes, so callers passing a new
    // lambda on each recomposition get a new listener each time.
    val linkListener = link?.let { (_, linkClick) ->
        remember(linkClick) { LinkInteractionListener { linkClick() } }
    }
    // Top padding sits outside the click area, while the 4dp horizontal padding lies inside it.
    Row(
        modifier = Modifier
            .padding(top = topPadding)
            .fillMaxWidth()
            .let { if (onClick != null) it.clickable(role = Role.Button, onClick = onClick) else it }
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top
    ) {
        // With top alignment, the 2.75dp offset lines the 14dp icon up with the first text line;
        // the icon is decorative.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier
                .padding(top = 2.75.dp)
                .size(14.dp),
            tint = ThemeManager.surface1
        )
        Text(
            text = buildAnnotatedString {
                append(text)
                // linkListener is non-null whenever link is, so this check is for the compiler;
                // without a link the text has no trailing space.
                if (link != null && linkListener != null) {
                    append(" ")
                    // The link label doubles as the annotation tag, so links with the same label
                    // share a tag.
                    withLink(
                        LinkAnnotation.Clickable(
                            tag = link.first,
                            styles = TextLinkStyles(
                                style = SpanStyle(
                                    color = ThemeManager.accentText,
                                    fontWeight = FontWeight.SemiBold
                                )
                            ),
                            linkInteractionListener = linkListener
                        )
                    ) { append(link.first) }
                }
            },
            color = ThemeManager.surface1,
            style = noteStyle()
        )
    }
}

/**
 * Standalone centered text link button.
 */
@Composable
fun BankLink(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    // Top padding sits outside the click area; the 36dp minimum height sets the touch target, and
    // when disabled the box keeps its layout but ignores taps.
    Box(
        modifier = Modifier
            .padding(top = 14.dp)
            .fillMaxWidth()
            .heightIn(min = 36.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = bankPalette().ink,
            textAlign = TextAlign.Center,
            style = rowTitleStyle()
        )
    }
}
