/*
 * Shows a questionnaire date answer as a tappable row and opens the platform date dialog when
 * tapped. The row shows the stored yyyy-MM-dd string in the device's long date style, or a
 * placeholder when it is empty. The same string is parsed a second time, in UTC, to set the
 * dialog's starting year, month and day. The picked date is written back as yyyy-MM-dd through
 * onDateChange, so the caller must pass the new string back in for the row to change.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

// MARK: - DateInput
@Composable
fun QuestionnaireDatePicker(
    question: QuestionnaireQuestion,
    dateString: String,
    onDateChange: (String) -> Unit
) {
    val context = LocalContext.current
    val hasDate = dateString.isNotEmpty()
    // Null only when nothing is stored; if parsing fails or yields null, the raw stored string is
    // shown as is.
    val displayDate = if (hasDate) {
        try {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Uses the default locale and zone, like the parser above, so the displayed day
            // matches the parsed day.
            val displayFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG)
            format.parse(dateString)?.let { displayFormat.format(it) } ?: dateString
        } catch (e: Exception) {
            dateString
        }
    } else null

    // Starts at the current moment in the default zone, so the dialog opens on today when the
    // string is empty or unparseable.
    val calendar = Calendar.getInstance()
    if (hasDate) {
        try {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // Parsing the date as UTC midnight and reading it back in UTC gives the same year,
            // month and day on any device offset.
            format.timeZone = TimeZone.getTimeZone("UTC")
            format.parse(dateString)?.let {
                // Read the fields in the same zone the date was parsed in
                calendar.timeZone = format.timeZone
                calendar.time = it
            }
        } catch (e: Exception) {
            // Ignore parsing errors
        }
    }

    val bgColor = ThemeManager.background.toArgb()
    val brandColor = ThemeManager.button1.toArgb()
    val neutralButtonColor = ThemeManager.secondary.toArgb()

    val triggerShape = RoundedCornerShape(ThemeManager.radiusButton)
    val triggerModifier = Modifier
        .fillMaxWidth()
        .clip(triggerShape)
        .background(ThemeManager.surface2)
        .border(
            width = 2.dp,
            color = ThemeManager.surface2,
            shape = triggerShape
        )

    // Keyed on every value the lambda captures, so a new callback or theme color produces a new
    // lambda instead of a stale one.
    val showPicker = remember(context, calendar, bgColor, brandColor, neutralButtonColor, onDateChange) {
        {
            showDatePicker(
                context = context, calendar = calendar, bgColor = bgColor,
                brandColor = brandColor, neutralButtonColor = neutralButtonColor,
                onDateChange = onDateChange
            )
        }
    }

    Row(
        modifier = triggerModifier
            .clickable(onClick = showPicker)
            .padding(
                horizontal = DiditDimensions.spacingMD,
                vertical = DiditDimensions.spacingLG
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fallback order: formatted date, then the question's own placeholder, then the SDK's
        // default placeholder text.
        val textValue = displayDate ?: question.placeholder ?: stringResource(R.string.didit_questionnaire_placeholder_date)
        Text(
            text = textValue,
            color = if (hasDate) ThemeManager.pillText else ThemeManager.placeholder,
            style = FlowType.lede,
            modifier = Modifier.weight(1f)
        )

        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))

        Icon(
            imageVector = Icons.Filled.DateRange,
            contentDescription = null,
            tint = ThemeManager.pillText,
            modifier = Modifier.size(20.dp)
        )
    }
}

private fun showDatePicker(
    context: Context,
    calendar: Calendar,
    bgColor: Int,
    brandColor: Int,
    neutralButtonColor: Int,
    onDateChange: (String) -> Unit
) {
    // The dialog takes the calendar's zero-based month as is, so no shift is needed on the way in.
    val datePickerDialog = DatePickerDialog(
        context,
        { _, year, month, dayOfMonth ->
            // Format as yyyy-MM-dd (month is zero-based)
            val selectedString = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth)
            // For example, year 2000, month index 2 and day 5 give "2000-03-05".
            onDateChange(selectedString)
        },
        calendar.get(Calendar.YEAR),
        calendar.get(Calendar.MONTH),
        calendar.get(Calendar.DAY_OF_MONTH)
    )
    
    // Theming must happen before show(), because the button colors are set in a show listener.
    applySdkThemeToDialog(datePickerDialog, bgColor, brandColor, neutralButtonColor)
    datePickerDialog.show()
}

/**
 * Works on any AlertDialog, including DatePickerDialog, which extends it.
 */
fun applySdkThemeToDialog(
    dialog: AlertDialog,
    bgColor: Int,
    primaryColor: Int,
    secondaryColor: Int
) {
    dialog.window?.setBackgroundDrawable(ColorDrawable(bgColor))
    // getButton returns null until the dialog is shown, so the colors are set in the show
    // listener. Setting it replaces any show listener set earlier.
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(primaryColor)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(secondaryColor)
    }
}
