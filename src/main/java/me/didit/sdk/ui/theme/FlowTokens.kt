/*
 * Builds the bundled font families: a three-weight sans family whose middle weight is FlowType's
 * 450 book weight, and a single-weight mono family.
 */
package me.didit.sdk.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

import me.didit.sdk.R

/**
 * Didit Verification Flow type families, loaded from SDK-bundled font resources.
 */
val DiditGroteskFamily: FontFamily = FontFamily(
    Font(R.font.didit_grotesk_regular, FontWeight.Normal),
    Font(R.font.didit_grotesk_book, FlowType.book),
    Font(R.font.didit_grotesk_medium, FontWeight.Medium),
)

val DiditGroteskMonoFamily: FontFamily = FontFamily(
    Font(R.font.didit_grotesk_mono, FontWeight.Normal),
)
