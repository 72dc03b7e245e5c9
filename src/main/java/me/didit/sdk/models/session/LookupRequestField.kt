/*
 * Builds the field model from its wire shape, filling defaults and converting the nested format
 * block.
 */
package me.didit.sdk.models.session

/**
 * One lookup field to render.
 */
data class LookupRequestField(
    val key: String,
    val label: String,
    val required: Boolean,
    val format: LookupFieldFormat?,
    val error: String?,
    val options: List<String>,
    val hint: String?,
    val placeholder: String? = null,
) {
    companion object {
        /**
         * Label falls back to key, required to false, options to an empty list; a placeholder of "
         * " trims to empty and becomes null, while " Name " becomes "Name".
         */
        fun from(raw: LookupRequestFieldRaw): LookupRequestField =
            LookupRequestField(
                key = raw.key,
                label = raw.label ?: raw.key,
                required = raw.required == true,
                format = LookupFieldFormat.from(raw.format),
                error = raw.error,
                options = raw.options ?: emptyList(),
                hint = raw.hint,
                placeholder = raw.placeholder?.trim()?.takeIf { it.isNotEmpty() },
            )
    }
}
