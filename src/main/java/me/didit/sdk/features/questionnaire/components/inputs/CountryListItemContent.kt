/*
 * Builds a LazyColumn header item for the preselected country: an uppercased "current location"
 * label stacked over a clickable country row, then a small gap and a faint divider. The returned
 * lambda captures the code and callback, so tapping the row reports the preselected code through
 * onCountrySelected.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.ui.theme.FlowType
import me.didit.sdk.ui.theme.ThemeManager

/** Style of the "current location" label above the preselected country. */
private val currentLocationLabelStyle get() = FlowType.label

/**
 * LazyColumn item content for the preselected country header.
 */
internal fun CountryListItemContent(
    preselectedCode: String,
    onCountrySelected: (String) -> Unit
): @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Inner column keeps the label and row 4dp apart, separate from the spacer and divider
        // below.
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Uppercased with the device's default locale, so casing follows that locale.
            Text(
                text = stringResource(R.string.didit_questionnaire_country_current_location).uppercase(Locale.getDefault()),
                color = ThemeManager.surface1,
                style = currentLocationLabelStyle
            )
            // The display name is looked up from the code on each composition, while the click
            // still reports the raw code.
            val countryName = CountryUtils.getCountryName(preselectedCode)
            CountryRow(
                code = preselectedCode,
                name = countryName,
                onClick = { onCountrySelected(preselectedCode) }
            )
        }
        Spacer(modifier = Modifier.height(4.dp))
        // Drawn in surface1 at 20% alpha to close the header.
        HorizontalDivider(
            thickness = 1.5.dp,
            color = ThemeManager.surface1.copy(alpha = 0.2f)
        )
    }
}
