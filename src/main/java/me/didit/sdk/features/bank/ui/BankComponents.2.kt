package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.ui.components.scrollFadingEdge
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.ThemeManager

// Side padding used for consent-style screens.
private val SIDE_PADDING = 20.dp

// Side padding used for screens that are not in consent style.
private val CONSENT_SIDE_PADDING = 17.dp

// Height reserved for the header; subtracted from 64dp to get the top padding of non-consent screens.
private val HEADER_HEIGHT = 36.dp

// Top padding for consent-style screens.
private val TITLE_TOP = 16.dp

/**
 * Bank screen laid out as a weighted column: optional header, title, optional subtitle, caller-supplied
 * body ([blocks]) and footer (optional [footer] slot followed by the note and buttons).
 *
 * @param title Bold title.
 * @param subtitle Optional description line shown under the title.
 * @param scrollable When false, skips the outer `verticalScroll`.
 * @param footerInColumn When true, the footer is placed inside the scrolling column; otherwise it is
 * placed after the column in the enclosing scope.
 */
@Composable
fun ColumnScope.BankColumnScreen(
    title: String,
    subtitle: String?,
    note: BankNote?,
    buttons: List<BankButton>,
    scrollable: Boolean = true,
    header: (@Composable () -> Unit)? = null,
    isConsent: Boolean = true,
    footer: (@Composable ColumnScope.() -> Unit)? = null,
    footerInColumn: Boolean = false,
    blocks: @Composable ColumnScope.() -> Unit,
) {
    // Consent screens get 20dp on each side; other screens get 17dp.
    val horizontalPadding = if (isConsent) SIDE_PADDING else CONSENT_SIDE_PADDING
    val scrollState = rememberScrollState()
    // weight(1f) makes the column take all height left in the parent, which pushes an outer footer
    // to the bottom.
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .then(
                when (scrollable) {
                    // The fading edge and the scroll share one state, so the fade follows the same
                    // offset. Because padding comes after the scroll, it scrolls along with the
                    // content.
                    true ->
                        Modifier
                            .scrollFadingEdge(color = ThemeManager.background, state = scrollState)
                            .verticalScroll(state = scrollState)

                    false -> Modifier
                }
            )
            .padding(
                start = horizontalPadding,
                top = if (isConsent) TITLE_TOP else 64.dp - HEADER_HEIGHT,
                end = horizontalPadding,
                bottom = 16.dp,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Optional header above the title.
        if (header != null) {
            header()
            Spacer(modifier = Modifier.height(24.dp))
        }
        BankTitle(
            title = title,
            style = when (isConsent) {
                true -> titleStyle().copy(lineBreak = LineBreak.Heading)
                // The scaled values work out to a 21.25sp font, a 23.4sp line height and -1.2sp
                // letter spacing.
                false -> boardText(
                    size = 17.sp * 1.25f,
                    lineHeight = 18.sp * 1.3f,
                    letterSpacing = (-0.8).sp * 1.5f,
                    weight = FontWeight.SemiBold
                )
            }
        )
        // With a null subtitle, neither the text nor its top gap is drawn.
        subtitle?.let { text ->
            Text(
                text = text,
                modifier = Modifier.padding(
                    start = 0.dp,
                    top = when (isConsent) {
                        true -> 8.dp
                        false -> 6.4.dp
                    },
                    end = 0.dp,
                    bottom = 0.dp
                ),
                color = when (isConsent) {
                    true -> FlowColors.current.textSubtle
                    false -> ThemeManager.secondary
                },
                style = when (isConsent) {
                    true -> descriptionStyle()
                    false -> boardText(
                        size = 17.sp,
                        lineHeight = 25.5.sp,
                        letterSpacing = (-0.425).sp
                    )
                }
            )
        }
        blocks()
        if (footerInColumn) {
            // Here `this` is the inner column's scope. The optional footer slot always comes
            // before the note and buttons.
            footer?.invoke(this)
            BankFooter(
                note = note,
                buttons = buttons,
                isConsent = isConsent
            )
        }
    }
    // Outside the column, the footer sits below the weighted column in the enclosing scope, so it
    // stays visible while the body scrolls. Here `this` is the outer ColumnScope.
    if (!footerInColumn) {
        footer?.invoke(this)
        BankFooter(
            note = note,
            buttons = buttons,
            isConsent = isConsent
        )
    }
}
