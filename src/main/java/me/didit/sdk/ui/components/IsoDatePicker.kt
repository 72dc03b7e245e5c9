package me.didit.sdk.ui.components

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.ui.graphics.toArgb
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import me.didit.sdk.features.questionnaire.components.inputs.applySdkThemeToDialog
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Date field helpers that exchange `yyyy-MM-dd` strings and render each
 * in the device's locale.
 */
private const val ISO_DATE = "yyyy-MM-dd"

/**
 * A new parser on each call avoids sharing a SimpleDateFormat instance. Locale.US fixes the
 * digits, and non-lenient parsing rejects out-of-range fields rather than rolling them over.
 */
private fun isoParser(): SimpleDateFormat =
    SimpleDateFormat(ISO_DATE, Locale.US).apply { isLenient = false }

/** Locale display form of an ISO date, or null when it does not parse. */
fun formatIsoDate(iso: String): String? =
    runCatching { isoParser().parse(iso) }.getOrNull()
        ?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(it) }

/** Shows the platform date picker and reports its choice as ISO. */
fun showIsoDatePicker(context: Context, iso: String, onPicked: (String) -> Unit) {
    val initial = Calendar.getInstance()
    // An empty or unparseable value leaves today as the initial date.
    runCatching { isoParser().parse(iso) }.getOrNull()?.let { initial.time = it }
    // The dialog reports months zero-based, hence m + 1, so m = 0 gives "01".
    val dialog = DatePickerDialog(
        context,
        { _, y, m, d ->
            onPicked(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d))
        },
        initial.get(Calendar.YEAR),
        initial.get(Calendar.MONTH),
        initial.get(Calendar.DAY_OF_MONTH)
    )
    // Themed before show so the dialog first appears in SDK colors.
    applySdkThemeToDialog(
        dialog,
        ThemeManager.background.toArgb(),
        ThemeManager.button1.toArgb(),
        ThemeManager.secondary.toArgb()
    )
    dialog.show()
}
