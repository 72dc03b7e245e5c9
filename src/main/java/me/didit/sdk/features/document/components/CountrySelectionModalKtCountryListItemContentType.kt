/*
 * Adapts a per-country content-type function to the index-based form that a lazy list expects, by
 * reading items[index].
 */
package me.didit.sdk.features.document.components

import me.didit.sdk.models.Country

class CountrySelectionModalKtCountryListItemContentType(
    private val contentType: (Country) -> Any?,
    private val items: List<Country>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])
}
