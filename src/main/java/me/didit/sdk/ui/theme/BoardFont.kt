package me.didit.sdk.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import me.didit.sdk.R

/** The bundled Didit Bank faces. */
val boardFontFamily =
    FontFamily(
        Font(R.font.didit_bank_regular, FontWeight.Normal),
        Font(R.font.didit_bank_medium, FontWeight.Medium),
        Font(R.font.didit_bank_semibold, FontWeight.SemiBold),
        Font(R.font.didit_bank_bold, FontWeight.Bold),
    )
