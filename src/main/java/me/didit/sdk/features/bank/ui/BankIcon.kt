package me.didit.sdk.features.bank.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.ThemeManager

/** Icons the bank rows name by role. */
private val NAMED_ICONS = mapOf(
    "verified" to R.drawable.didit_ic_bank_profile_tick,
    "lookup" to R.drawable.didit_ic_bank_search,
    "upload" to R.drawable.didit_ic_document_upload,
    "bank" to R.drawable.didit_ic_bank_institution,
)

/** Decorative bank icon in the row text colour. */
@Composable
internal fun BankIcon(@DrawableRes iconRes: Int, size: Dp = 20.dp) {
    Icon(
        painter = painterResource(iconRes),
        contentDescription = null,
        modifier = Modifier.size(size),
        tint = ThemeManager.pillText,
    )
}

/** The icon for a role: "verified", "lookup", "upload" or "bank". */
@Composable
internal fun BankIcon(name: String) = BankIcon(NAMED_ICONS.getValue(name))
