package me.didit.sdk.features.idmethods

/**
 * Personal-code option (`methods.id_lookup`). Present for BEL/EST/LTU/LVA.
 */
data class PersonalCodeRule(
    /** Local name for the field ("asmens kodas") or null when the universal term is used. */
    val localName: String?,
    /** Code length. */
    val digits: Int,
    private val pattern: Regex,
) {
    /** Whether [code] matches this country's format. */
    fun accepts(code: String): Boolean = pattern.matches(code)

    companion object {
        /** Per-country rules; null = the country doesn't take a personal-code option. */
        fun of(countryCode: String): PersonalCodeRule? = when (countryCode.uppercase()) {
            "EST" -> PersonalCodeRule("isikukood", 11, Regex("^\\d{11}$"))
            "LTU" -> PersonalCodeRule("asmens kodas", 11, Regex("^\\d{11}$"))
            "LVA" -> PersonalCodeRule("personas kods", 11, Regex("^\\d{6}-?\\d{5}$"))
            "BEL" -> PersonalCodeRule(null, 11, Regex("^\\d{11}$"))
            else -> null
        }

        /** Strip whitespace, dots and (except for LVA) dashes. */
        fun normalize(code: String, countryCode: String): String {
            // Call this before accepts(), because the patterns allow no spaces or dots; "1234
            // 5678.901" matches only once stripped.
            return buildString {
                code.forEach { char ->
                    if (char.isWhitespace() || char == '.') return@forEach
                    // LVA keeps dashes because its pattern allows one after six digits, e.g.
                    // "123456-12345". The comparison ignores case, like of().
                    if (char == '-' && !countryCode.equals("LVA", true)) return@forEach
                    append(char)
                }
            }
        }
    }
}
