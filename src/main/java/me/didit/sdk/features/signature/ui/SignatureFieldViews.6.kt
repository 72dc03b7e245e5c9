package me.didit.sdk.features.signature.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import me.didit.sdk.features.bank.ui.boardText
import me.didit.sdk.features.questionnaire.components.inputs.applySdkThemeToDialog
import me.didit.sdk.features.signature.SignatureFormField
import me.didit.sdk.features.signature.formatFieldDate
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Read-only date field that opens a themed system date picker and reports the picked day as an ISO
 * string.
 */
@Composable
private fun DateInput(field: SignatureFormField, value: String, error: Boolean, interactive: Boolean, onDate: (String) -> Unit) {
    val context = LocalContext.current
    val colors = signaturePalette()
    val shape = RoundedCornerShape(12.5.dp)
    // Dialog colors as ARGB: background, accent, secondary text
    val pickerTheme = Triple(
        ThemeManager.background.toArgb(),
        ThemeManager.button1.toArgb(),
        ThemeManager.secondary.toArgb(),
    )
    val fieldTitle = fieldTitle(field)
    // An error border replaces the accent border.
    val borderColor = if (error) colors.error else ThemeManager.button1
    // The picker opens on the stored day, or today when none parses. Its month is zero-based,
    // hence +1, so the picked 5 March is sent as "2024-03-05". Min and max apply only when the
    // rule strings parse.
    val showPicker = {
        val calendar = Calendar.getInstance()
        isoDay(value)?.let { calendar.time = it }
        val dialog = DatePickerDialog(
            context,
            { _, year, month, day ->
                onDate(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day))
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH),
        )
        isoDay(field.rules.min)?.let { dialog.datePicker.minDate = it.time }
        isoDay(field.rules.max)?.let { dialog.datePicker.maxDate = it.time }
        applySdkThemeToDialog(dialog, pickerTheme.first, pickerTheme.second, pickerTheme.third)
        dialog.show()
    }
    val fieldVisuals = Modifier
        .fillMaxWidth()
        .height(51.dp)
        .background(ThemeManager.surface2, shape)
        .border(1.5.dp, borderColor, shape)
    // Clickable comes before padding, so the padded area is part of the tap target. When not
    // interactive the picker never opens.
    val fieldSemantics = Modifier
        .clickable(enabled = interactive, role = Role.Button, onClick = showPicker)
        .padding(horizontal = 16.dp)
        .testTag("signature-field-editor")
        .semantics { contentDescription = fieldTitle }
    Row(
        modifier = fieldVisuals.then(fieldSemantics),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // An empty value shows the date format itself as the placeholder, in the secondary color.
        Text(
            text = value.ifEmpty { null }?.let { formatFieldDate(it, field.dateFormat) } ?: field.dateFormat,
            modifier = Modifier.weight(1f),
            style = boardText(17.sp, 22.sp, (-0.425).sp, FontWeight.Medium),
            color = if (value.isEmpty()) ThemeManager.secondary else ThemeManager.pillText,
        )
        SignatureIcon(SignatureGlyph.CALENDAR, 17.dp, ThemeManager.surface1, 1.8f)
    }
}

/**
 * Strict, non-lenient parse of yyyy-MM-dd: an impossible date such as 2024-02-30, a null or a
 * malformed string yields null rather than a rolled-over day.
 */
private fun isoDay(value: String?): Date? = value?.let {
    runCatching {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(it)
    }.getOrNull()
}
