/*
 * Renders a tappable chip that shows a reference string fitted to one line of the available width
 * and copies it to the clipboard when clicked. The width budget is the enclosing constraints'
 * maxWidth less ReferenceChipChrome. Candidate strings are measured with the same
 * FlowType.reference style and single-line settings the Text uses, so a candidate that passes the
 * check fits when drawn. Only the shown text may be shortened, while accessibility and copying
 * keep the full reference.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

@Composable
internal fun BoxWithConstraintsScope.ReferenceChipContent(
    reference: String,
    colors: FlowColors,
    copyLabel: String,
    clipboard: ClipboardManager
) {
    val measurer = rememberTextMeasurer()
    // The budget is converted to pixels because the measurer reports widths in pixels.
    val textBudget = with(LocalDensity.current) {
        (maxWidth - ReferenceChipChrome).roundToPx()
    }

    // Keyed on both the reference and the budget, so the fitting reruns when either the text or
    // the available width changes.
    val display = remember(reference, textBudget) {
        middleEllipsize(reference) { candidate ->
            measurer.measure(
                candidate,
                FlowType.reference,
                softWrap = false,
                maxLines = 1
            ).size.width <= textBudget
        }
    }

    Row(
        modifier = Modifier
            .heightIn(min = 24.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(colors.chip)
            .clickable(onClickLabel = copyLabel, role = Role.Button) {
                // Copies the full reference, not the shortened display text.
                clipboard.setText(AnnotatedString(reference))
            }
            .padding(start = 10.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description carries the full reference, so assistive tools read it
        // unshortened.
        Text(
            text = display,
            modifier = Modifier.semantics { contentDescription = reference },
            color = colors.text,
            softWrap = false,
            maxLines = 1,
            style = FlowType.reference
        )
        Icon(
            painter = painterResource(R.drawable.didit_ic_flow_copy),
            contentDescription = copyLabel,
            modifier = Modifier.size(12.dp),
            tint = colors.textSubtle
        )
    }
}
