package me.didit.sdk.features.bank.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.DiditSdk
import me.didit.sdk.ui.theme.ThemeManager

// Section label: an uppercase title in a row with an optional clickable action text.
@Composable
fun BankSectionLabel(
    text: String,
    topPadding: Dp = 25.dp,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = topPadding),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Uppercasing uses the SDK locale rather than the device default, so language-specific
        // case rules follow the SDK language. The 1f weight lets the title take the free width and
        // pushes the action to the row's end.
        Text(
            text = text.uppercase(DiditSdk.sdkLocale),
            modifier = Modifier.weight(1f),
            color = ThemeManager.surface1,
            style = boardText(size = 12.sp, lineHeight = 18.sp, letterSpacing = (-0.6).sp, weight = FontWeight.Medium),
        )
        // The action renders only when both its text and its callback are given; either one alone
        // shows nothing.
        if (actionText != null && onAction != null) {
            // Role.Button makes accessibility services announce the action as a button.
            Text(
                actionText,
                modifier = Modifier.clickable(role = Role.Button, onClick = onAction),
                color = bankPalette().ink,
                style = boardText(size = 12.75.sp, lineHeight = 18.sp, letterSpacing = (-0.2).sp, weight = FontWeight.Medium),
            )
        }
    }
}
