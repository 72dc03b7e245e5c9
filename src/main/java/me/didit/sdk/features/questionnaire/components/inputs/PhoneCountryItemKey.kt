/*
 * Maps a list index to key(items[index]); an index outside items throws.
 */
package me.didit.sdk.features.questionnaire.components.inputs

internal class PhoneCountryItemKey(
    private val key: (Any) -> Any,
    private val items: List<PhoneCountryOption>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
