package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

/**
 * One row of the language picker: the language's own name, its name in [uiLocale] beneath when
 * that differs, and a check on the [current] language. Tapping selects [language].
 */
@Composable
internal fun LanguageItem(
    language: SupportedLanguage,
    current: SupportedLanguage,
    colors: FlowColors,
    onSelect: (SupportedLanguage) -> Unit,
    uiLocale: Locale,
) {
    val selected = language == current
    val ownName = language.autonym()
    val localName = language.displayName(uiLocale)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) colors.surface2 else Color.Transparent)
            .selectable(selected = selected, role = Role.RadioButton) { onSelect(language) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(ownName, color = colors.heading, style = FlowType.rowTitle)
            // The local name is left out when it reads the same as the language's own name.
            if (!localName.equals(ownName, ignoreCase = true)) {
                Text(localName, color = colors.textSubtle, style = FlowType.rowText)
            }
        }
        if (selected) {
            Icon(
                painter = painterResource(R.drawable.didit_ic_flow_check),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = colors.accent,
            )
        }
    }
}
