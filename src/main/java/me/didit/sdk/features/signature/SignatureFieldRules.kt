package me.didit.sdk.features.signature

import kotlin.text.Regex

/**
 * Length / regex / bound constraints for a field. All fields optional.
 *
 * @property minLength Minimum text length. `0` means none.
 * @property maxLength Maximum text length. Default `500`.
 * @property pattern A `Regex` the text must match.
 * @property min Minimum value as a string.
 * @property max Maximum value as a string.
 */
data class SignatureFieldRules(
    val minLength: Int = 0,
    val maxLength: Int = DEFAULT_MAX_LENGTH,
    val pattern: Regex? = null,
    val min: String? = null,
    val max: String? = null,
) {
    companion object {
        /**
         * Constructor default for maxLength, so rules built without an explicit limit still cap
         * text length at 500.
         */
        const val DEFAULT_MAX_LENGTH: Int = 500
    }
}
