/*
 * Turns a per-country key function into an index-based one by reading items[index].
 */
package me.didit.sdk.features.document.components

import me.didit.sdk.models.Country

class CountrySelectionModalKtCountryListItemKey(
    private val key: (Country) -> Any,
    private val items: List<Country>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
