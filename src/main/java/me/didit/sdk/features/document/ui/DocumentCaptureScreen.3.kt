package me.didit.sdk.features.document.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.FlowType

// Draws an optional country flag and a document type label side by side in a row.
@Composable
private fun DocumentInfoBadge(
    country: Country?,
    type: DocumentType?,
    locale: String? = null,
    modifier: Modifier = Modifier,
) {
    // With neither a country nor a type there is nothing to draw, so no empty row is emitted.
    if (country == null && type == null) return

    val context = LocalContext.current

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (country != null) {
            RemoteFlagView(code = country.code, modifier = Modifier.size(20.dp))
        }
        if (type != null) {
            // The key is null exactly when locale is null. For example, locale "fr" gives "FR_"
            // followed by the type's name.
            val key = locale?.uppercase()?.let { "${it}_${type.name}" }
            // The localized name is used only when a locale is given and it differs from the
            // default displayName. Otherwise the label falls back to the type's string resource.
            val applied = key != null
                    && type.displayName(locale, context) != type.displayName
            val label = if (applied) type.displayName(locale, context) else stringResource(type.stringResId)
            Text(
                text = label,
                color = Color.White.copy(alpha = 0.72f),
                style = FlowType.input.copy(fontSize = 22.sp),
            )
        }
    }
}
