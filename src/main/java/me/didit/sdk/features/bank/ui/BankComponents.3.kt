package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.ThemeManager

private val SIDE_PADDING = 20.dp

/**
 * Centered body + footer screen. The [mark] is the centered hero element;
 * if [caption] is non-null an identity line is drawn above the [title].
 *
 * The middle is vertically centered: content sits at its natural height and
 * overflows into a scroll rather than being cropped.
 */
@Composable
fun ColumnScope.BankCenterScreen(
    title: String,
    description: String,
    note: BankNote,
    buttons: List<BankButton>,
    caption: String? = null,
    pill: String? = null,
    pillOutlined: Boolean = false,
    top: Dp = 16.dp,
    bottom: Dp = 40.dp,
    titleTop: Dp = 24.dp,
    balanced: Boolean = false,
    mark: @Composable () -> Unit,
) {
    // Weight 1 takes whatever height the footer leaves, and maxHeight is read from this box.
    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
        val scroll = rememberScrollState()
        // The scroll modifier comes before heightIn, so the column may grow past the viewport but
        // is never shorter than maxHeight. That spare height is what lets Arrangement.Center
        // center short content; taller content scrolls instead of being cropped. The padding sits
        // inside that minimum height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(scroll)
                .heightIn(min = maxHeight)
                .padding(start = SIDE_PADDING, top = top, end = SIDE_PADDING, bottom = bottom),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            mark()
            caption?.let {
                Text(
                    it,
                    style = boardText(14.sp, 20.sp, (-0.3).sp, FontWeight.Medium),
                    color = ThemeManager.primary,
                    modifier = Modifier.padding(top = 14.dp),
                )
            }
            BankTitle(title, modifier = Modifier.padding(top = titleTop), align = TextAlign.Center)
            // With balanced set, LineBreak.Heading evens out line lengths in the centered
            // description.
            Text(
                description,
                style = if (balanced) descriptionStyle().copy(lineBreak = LineBreak.Heading) else descriptionStyle(),
                color = FlowColors.current.textSubtle,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp),
            )
            pill?.let {
                // In both pill styles the top padding comes before the border or background, so
                // the 16.dp gap stays outside the shape. The later padding sits inside it.
                if (pillOutlined) {
                    Text(
                        it,
                        style = boardText(12.75.sp, 18.sp, 0.sp, FontWeight.Medium),
                        color = ThemeManager.surface1,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .padding(top = 16.dp, bottom = 0.dp)
                            .widerBy(18.dp)
                            .heightIn(min = 30.dp)
                            .border(1.dp, ThemeManager.pillText.copy(alpha = 0.10f), CircleShape)
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                    )
                } else {
                    Text(
                        it,
                        style = smallStyle(FontWeight.Medium, (-0.2).sp),
                        color = ThemeManager.surface1,
                        modifier = Modifier
                            .padding(top = 16.dp, bottom = 0.dp)
                            .heightIn(min = 28.dp)
                            .background(ThemeManager.surface2, CircleShape)
                            .padding(horizontal = 12.dp, vertical = 5.5.dp),
                    )
                }
            }
        }
    }
    // The footer is outside the scrolling box, so it stays pinned below the content whatever its
    // length.
    BankFooter(note, buttons)
}
