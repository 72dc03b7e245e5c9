/*
 * Draws one row of the country list for an index, marking it selected when its code equals
 * selectedAlpha2 and passing that code to onSelect when tapped.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PhoneCountryItemContent(
    private val items: List<PhoneCountryOption>,
    private val selectedAlpha2: String,
    private val onSelect: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on onSelect and item, so the same click lambda is reused across recompositions
        // until either changes.
        val onClick = remember(onSelect, item) { { onSelect(item.code) } }
        PhoneCountryListItem(
            option = item,
            selected = item.code == selectedAlpha2,
            onClick = onClick,
        )
    }
}
