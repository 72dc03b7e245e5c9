/*
 * Maps a list index to contentType(items[index]), which may be null; an index outside items
 * throws.
 */
package me.didit.sdk.features.questionnaire.components.inputs

internal class PhoneCountryItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<PhoneCountryOption>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
