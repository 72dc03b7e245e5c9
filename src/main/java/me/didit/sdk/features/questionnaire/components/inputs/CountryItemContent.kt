package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * LazyColumn item content for country rows.
 */
internal fun CountryItemContent(
    items: List<Pair<String, String>>,
    onCountrySelected: (String) -> Unit
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val (code, name) = items[index]
    CountryRow(
        code = code,
        name = name,
        onClick = { onCountrySelected(code) }
    )
}
