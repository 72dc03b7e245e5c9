/*
 * Shows a questionnaire time answer as a tappable row that opens a 24-hour Android time dialog.
 * The row shows the stored "HH:mm" string, or a placeholder in a dimmer color when it is empty.
 * The dialog starts at the parsed time and is themed by applySdkThemeToDialog before it is shown.
 * The picked time goes back through onTimeChange as a zero-padded string, which the caller passes
 * in again as timeString.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.app.TimePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun QuestionnaireTimePicker(
    question: QuestionnaireQuestion,
    timeString: String,
    onTimeChange: (String) -> Unit,
) {
    val context = LocalContext.current
    // Only emptiness is checked, so any non-empty text counts as a chosen time for the text color,
    // even text that fails parsing below.
    val hasTime = timeString.isNotEmpty()

    val displayText = timeString.ifEmpty {
        question.placeholder ?: stringResource(R.string.didit_questionnaire_placeholder_time)
    }

    // Defaults to 12:00 when the stored value is missing or malformed
    val currentHour = timeString.split(":").getOrNull(0)?.toIntOrNull() ?: 12
    // For "9:5" this gives hour 9 and minute 5, while "abc" gives hour 12 and minute 0.
    val currentMinute = timeString.split(":").getOrNull(1)?.toIntOrNull() ?: 0

    // Theme colors become ARGB ints here because applySdkThemeToDialog takes ints, not Compose
    // colors.
    val bgColorInt = ThemeManager.background.toArgb()
    val containerColorInt = ThemeManager.button1.toArgb()
    val onSurfaceColorInt = ThemeManager.secondary.toArgb()

    val shape = RoundedCornerShape(ThemeManager.radiusButton)

    // The click handler is rebuilt only when one of these keys changes, so the dialog opens on the
    // latest stored time and colors.
    val openTimePicker = remember(
        context,
        onTimeChange,
        currentHour,
        currentMinute,
        bgColorInt,
        containerColorInt,
        onSurfaceColorInt,
    ) {
        {
            val picker = TimePickerDialog(
                context,
                { _, hour, minute ->
                    val formatted = String.format(java.util.Locale.ROOT, "%02d:%02d", hour, minute)
                    onTimeChange(formatted)
                },
                currentHour,
                currentMinute,
                true,
            )
            applySdkThemeToDialog(picker, bgColorInt, containerColorInt, onSurfaceColorInt)
            picker.show()
            Unit
        }
    }

    // Clipping comes before background and clickable, so the fill and the tap ripple stay inside
    // the rounded shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(ThemeManager.surface2)
            .border(2.dp, ThemeManager.surface2, shape)
            .clickable(onClick = openTimePicker)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingLG),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = displayText,
            style = FlowType.lede,
            color = if (hasTime) ThemeManager.pillText else ThemeManager.placeholder,
            modifier = Modifier.weight(1f),
        )
        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
        // The icon has no content description, so screen readers rely on the row's text.
        Icon(
            painter = painterResource(R.drawable.didit_ic_clock),
            contentDescription = null,
            tint = ThemeManager.pillText,
            modifier = Modifier.size(20.dp),
        )
    }
}
