/*
 * Maps appearance setting strings to enum constants.
 */
package me.didit.sdk.models.session

enum class WhiteLabelAppearance(val value: String) {
    BRAND("brand"),
    MATCH_DEVICE("match_device"),
    DARK("dark");

    companion object {
        /**
         * Null or unrecognized strings resolve to BRAND.
         */
        fun from(value: String?): WhiteLabelAppearance =
            entries.firstOrNull { it.value == value } ?: BRAND
    }
}
