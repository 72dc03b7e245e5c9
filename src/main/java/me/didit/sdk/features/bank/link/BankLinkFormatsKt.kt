@file:JvmName("BankLinkFormatsKt")

package me.didit.sdk.features.bank.link

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Parses the leading yyyy-MM-dd of a timestamp strictly (non-lenient, UTC); a missing, short or
// uncalendarable date yields null instead of throwing.
fun parseBankLinkDate(value: String?): Date? {
    // Anything shorter than ten characters can't hold yyyy-MM-dd.
    if (value == null || value.length < 10) return null
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    // Non-lenient rejects dates like 2023-02-30 instead of rolling them into March.
    format.isLenient = false
    format.timeZone = TimeZone.getTimeZone("UTC")
    // Only the first ten characters are read, so "2024-05-01T23:00:00+05:00" gives 1 May UTC
    // whatever the offset; a parse error becomes null.
    return runCatching { format.parse(value.take(10)) }.getOrNull()
}

// The date in the locale's long style, with Western digits for Arabic. The date is pinned to UTC,
// so the displayed day can't shift with the device timezone.
fun formatBankLinkDate(value: String?, locale: Locale): String? {
    val date = parseBankLinkDate(value) ?: return null
    val format = DateFormat.getDateInstance(DateFormat.LONG, withWesternDigits(locale))
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(date)
}

// The customer's name passed through verbatim (not trimmed); null or blank becomes null.
fun bankLinkCustomerName(customerName: String?): String? = customerName?.takeUnless { it.isBlank() }

// Arabic locales without an explicit numbering system get the -u-nu-latn extension.
fun withWesternDigits(locale: Locale): Locale =
    if (locale.language == "ar" && locale.getUnicodeLocaleType("nu") == null) {
        // The builder keeps region and other extensions, adding only nu=latn.
        Locale.Builder().setLocale(locale).setUnicodeLocaleKeyword("nu", "latn").build()
    } else {
        locale
    }
