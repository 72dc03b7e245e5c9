package me.didit.sdk.features.bank

import java.text.Collator
import java.util.Locale

/**
 * Order items by name with a collator for [locale]. Pinned items come first,
 * in their given order.
 */
fun <T> sortedByCountryName(
    items: List<T>,
    locale: Locale,
    pinned: (T) -> Boolean = { false },
    name: (T) -> String,
): List<T> {
    val collator = Collator.getInstance(locale).apply {
        // Base letters only: case and diacritics compare as one letter.
        strength = Collator.PRIMARY
    }
    // partition keeps source order, so pins stay as given and only the rest is sorted.
    val (pins, rest) = items.partition(pinned)
    return pins + rest.sortedWith(
        compareBy(collator) { name(it) },
    )
}
