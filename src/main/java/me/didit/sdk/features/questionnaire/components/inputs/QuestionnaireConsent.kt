/*
 * Draws a caller-controlled consent checkbox beside the question title, turning `[label](url)`
 * segments of the title into tappable links. Each link target is sanitized and its scheme checked
 * against a small allow-list. Only passing links get a "URL" string annotation, which holds the
 * sanitized target and is styled as a link. A tap looks up that annotation at the tapped offset
 * and hands it to the Compose URI handler. The checkbox keeps no state of its own; the parent must
 * feed the new value back through isChecked.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import java.util.Locale
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

private val SAFE_LINK_SCHEMES = setOf("http", "https", "mailto", "tel")

/**
 * Checks the sanitized string, the same one later stored in the annotation, so the check and the
 * opened URL agree; a target with no scheme, such as "terms.html", yields null and is rejected.
 */
internal fun isSafeLinkUrl(target: String): Boolean =
    Uri.parse(sanitizeLinkTarget(target)).scheme?.lowercase(Locale.ROOT) in SAFE_LINK_SCHEMES

/** Drops spaces, ASCII control characters and DEL from a link target. */
internal fun sanitizeLinkTarget(target: String): String =
    target.filter { it.code > 0x20 && it.code != 0x7f }

/** A consent checkbox next to the question title, whose `[label](url)` links are tappable. */
@Composable
internal fun QuestionnaireConsent(
    question: QuestionnaireQuestion,
    isChecked: Boolean,
    required: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    val uriHandler = LocalUriHandler.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingXS),
        verticalAlignment = Alignment.Top
    ) {
        // Tapping only reports the negated value; the box stays unchanged until the caller passes
        // the new isChecked back in.
        Surface(
            modifier = Modifier
                .size(22.dp)
                .clickable { onCheckedChange(!isChecked) },
            shape = RoundedCornerShape(4.dp),
            color = if (isChecked) ThemeManager.panel else Color.Transparent,
            border = BorderStroke(1.dp, ThemeManager.panel)
        ) {
            if (isChecked) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .padding(2.dp),
                    tint = Color.White
                )
            }
        }
        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
        // Render `[label](url)` segments as highlighted, tappable links.
        val annotated = buildAnnotatedString {
            val title = question.title
            var index = 0
            Regex("\\[([^]]+)]\\(([^)]+)\\)").findAll(title).forEach { match ->
                append(title.substring(index, match.range.first))
                val label = match.groupValues[1]
                val href = match.groupValues[2]
                if (isSafeLinkUrl(href)) {
                    // The annotation item is the sanitized URL, so the tap
                    // handler opens exactly what was validated here.
                    pushStringAnnotation(tag = "URL", annotation = sanitizeLinkTarget(href))
                    withStyle(
                        SpanStyle(
                            color = ThemeManager.accentText,
                            textDecoration = TextDecoration.Underline
                        )
                    ) { append(label) }
                    pop()
                } else {
                    // A link with a disallowed scheme keeps its label as plain text and its URL is
                    // dropped entirely.
                    append(label)
                }
                // Moves past the closing parenthesis so the text between this match and the next
                // is appended exactly once.
                index = match.range.last + 1
            }
            // Appends text after the last link; with no matches, index is 0 and the whole title is
            // appended here.
            if (index < title.length) append(title.substring(index))
            if (required) {
                // Red asterisk marks a required question.
                withStyle(SpanStyle(color = Color(0xFFEF4444))) { append(" *") }
            }
        }
        // Only text inside a "URL" annotation reacts to taps; the first annotation found at the
        // tapped offset is used.
        ClickableText(
            text = annotated,
            style = FlowType.lede.copy(color = ThemeManager.secondary),
            modifier = Modifier.weight(1f),
            onClick = { offset ->
                annotated.getStringAnnotations("URL", offset, offset).firstOrNull()?.let { url ->
                    // A malformed/illegal URI must not crash the tap.
                    try {
                        // openUri can throw, for example when nothing on the device can handle the
                        // URI, so the call is wrapped to keep the tap from crashing.
                        uriHandler.openUri(url.item)
                    } catch (e: Exception) {
                        // Invalid URI — swallow instead of crashing the tap
                    }
                }
            }
        )
    }
}
