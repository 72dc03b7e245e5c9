/*
 * Callable object that takes any value, including null, and always returns null.
 */
package me.didit.sdk.features.questionnaire.components.inputs

// Default item mapping for the country list: no key or content type for any item.
internal object PhoneCountryNoItemKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
