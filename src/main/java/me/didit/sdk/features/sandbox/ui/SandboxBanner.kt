package me.didit.sdk.features.sandbox.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Row content of the sandbox panel: info icon followed by the scanning notice. */
internal val sandboxScanningNoticeContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Info,
        contentDescription = null,
        modifier = Modifier
            .padding(top = 1.dp)
            .size(14.dp),
        tint = ThemeManager.pillText,
    )
    Spacer(Modifier.width(DiditDimensions.spacingSM))
    Text(
        text = stringResource(R.string.didit_sandbox_scanning_notice),
        color = ThemeManager.pillText,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2,
        style = DiditTypography.smallCaption.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium),
    )
}
