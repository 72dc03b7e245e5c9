/*
 * Converts an optional raw format block into validation rules, where a missing block stays null
 * and missing flags become false.
 */
package me.didit.sdk.models.session

/**
 * Validation rules for a [LookupRequestField].
 */
data class LookupFieldFormat(
    val digitsOnly: Boolean = false,
    val minLen: Int? = null,
    val maxLen: Int? = null,
    val checksum: String? = null,
    val regex: String? = null,
    val uppercase: Boolean = false,
) {
    companion object {
        /**
         * A null raw yields null; otherwise digits_only absent or null gives digitsOnly false, and
         * lengths, checksum and regex pass through as-is.
         */
        fun from(raw: LookupFieldFormatRaw?): LookupFieldFormat? =
            raw?.let {
                LookupFieldFormat(
                    digitsOnly = it.digitsOnly == true,
                    minLen = it.minLen,
                    maxLen = it.maxLen,
                    checksum = it.checksum,
                    regex = it.regex,
                    uppercase = it.uppercase == true,
                )
            }
    }
}
