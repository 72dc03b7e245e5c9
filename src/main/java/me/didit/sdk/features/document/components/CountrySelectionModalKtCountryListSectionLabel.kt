/*
 * Draws a small header text for the country list, using the flow theme's subtle text colour and
 * label type, with 4 dp of padding below it.
 */
package me.didit.sdk.features.document.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.ui.theme.FlowColors
import me.didit.sdk.ui.theme.FlowType

/** Upper-cased section header: "suggested" when the list is sectioned, otherwise "current location". */
internal class CountrySelectionModalKtCountryListSectionLabel(private val sectioned: Boolean) {

    @Composable
    operator fun invoke() {
        // Upper-casing with Locale.ROOT keeps the result the same on every device locale, for
        // example on a Turkish locale, where "i" would otherwise become a dotted capital.
        Text(
            text = stringResource(
                if (sectioned) R.string.didit_doc_country_suggested else R.string.didit_country_current_location,
            ).uppercase(Locale.ROOT),
            modifier = Modifier.padding(bottom = 4.dp),
            color = FlowColors.current.textSubtle,
            style = FlowType.label,
        )
    }
}
