package me.didit.sdk.features.bank

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiException

/**
 * Per-row rules for bank-account capture. Fields parse from `account_fields`, falling back to
 * `account_input_fields` when that is missing or empty. Every rule applies the same to both.
 */
internal object BankAccountFields {
    private const val IBAN_MOD97 = "iban_mod97"
    const val IBAN = "iban"
    private const val BIC = "bic"
    const val ALPHANUMERIC = "alphanumeric"
    const val DIGITS = "digits"
    const val LETTERS = "letters"

    /**
     * Label and help strings per identifier type. An identifier type without an entry has no
     * mapping and is rejected.
     */
    val COPY: Map<String, Pair<Int, Int>> = mapOf(
        "iban" to Pair(R.string.didit_bank_account_field_iban_label, R.string.didit_bank_account_field_iban_help),
        "account_number" to Pair(
            R.string.didit_bank_account_field_account_number_label,
            R.string.didit_bank_account_field_account_number_help,
        ),
        "sort_code" to Pair(R.string.didit_bank_account_field_sort_code_label, R.string.didit_bank_account_field_sort_code_help),
        "routing_number" to Pair(
            R.string.didit_bank_account_field_routing_number_label,
            R.string.didit_bank_account_field_routing_number_help,
        ),
        "transit_institution" to Pair(
            R.string.didit_bank_account_field_transit_institution_label,
            R.string.didit_bank_account_field_transit_institution_help,
        ),
        "bsb" to Pair(R.string.didit_bank_account_field_bsb_label, R.string.didit_bank_account_field_bsb_help),
        "clabe" to Pair(R.string.didit_bank_account_field_clabe_label, R.string.didit_bank_account_field_clabe_help),
        "cbu_cvu" to Pair(R.string.didit_bank_account_field_cbu_cvu_label, R.string.didit_bank_account_field_cbu_cvu_help),
        "ifsc" to Pair(R.string.didit_bank_account_field_ifsc_label, R.string.didit_bank_account_field_ifsc_help),
        "bic" to Pair(R.string.didit_bank_account_field_bic_label, R.string.didit_bank_account_field_bic_help),
        "nuban" to Pair(R.string.didit_bank_account_field_nuban_label, R.string.didit_bank_account_field_nuban_help),
        "bank_code" to Pair(R.string.didit_bank_account_field_bank_code_label, R.string.didit_bank_account_field_bank_code_help),
        "registration_id" to Pair(
            R.string.didit_bank_account_field_registration_id_label,
            R.string.didit_bank_account_field_registration_id_help,
        ),
    )

    /**
     * The fields listed in `json`: empty when none are listed, `null` when any is unusable or
     * two share a key.
     */
    fun of(json: JsonObject): List<BankAccountField>? {
        // An empty account_fields array counts as missing. If neither array is present, the result
        // is an empty list, not null.
        val authored = array(json, "account_fields")?.takeIf { it.size() > 0 }
        val list = (authored ?: array(json, "account_input_fields")) ?: return emptyList()
        // This return leaves of itself, so one unusable entry discards the whole list rather than
        // just that row.
        val fields = list.map { definition(it) ?: return null }
        // A duplicate identifier would repeat an answer and collide as an answer-map key.
        if (fields.map { it.key }.toSet().size != fields.size) return null
        return fields
    }

    /**
     * Parses one definition, returning `null` when it is unusable. A bare string names a per-key
     * default; an object overrides that default's rules.
     */
    private fun definition(raw: JsonElement): BankAccountField? {
        val text = text(raw)
        // A bare string not in BARE is unusable and, through of, voids the whole list.
        if (text != null) return BARE[text]
        if (!raw.isJsonObject) return null
        val obj = raw.asJsonObject
        val key = text(obj["key"]) ?: return null
        val defaults = BARE[key]
        val identifierType = when {
            // An explicit JSON null falls back to the key's default type. Any other non-string
            // value makes the entry unusable.
            obj.has("identifier_type") && !obj["identifier_type"].isJsonNull -> text(obj["identifier_type"] ) ?: return null
            defaults != null -> defaults.identifierType
            // An unknown key without an identifier type is unusable.
            else -> return null
        }
        // Every parsed field therefore has a COPY entry, which label and help rely on when they
        // call getValue.
        if (identifierType !in COPY) return null

        // Only an explicit boolean `false` makes a field optional.
        val required = obj["required"]?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isBoolean }?.asBoolean ?: true

        // A rule the object names replaces the default even when its value is unreadable. For
        // example, "max_length": 0 on an "iban" key yields no maximum instead of 34.
        fun <T> rule(name: String, read: (JsonElement) -> T?, current: T?): T? =
            if (obj.has(name)) read(obj[name]) else current

        // The pattern has no default, and an invalid regular expression is dropped, leaving no
        // pattern rule. Prefix and country are upper-cased to compare with cleaned values.
        return BankAccountField(
            key = key,
            identifierType = identifierType,
            required = required,
            minLength = rule("min_length", ::positive, defaults?.minLength),
            maxLength = rule("max_length", ::positive, defaults?.maxLength),
            charset = rule("charset", { text(it)?.takeIf { n -> n in CHARSETS } }, defaults?.charset),
            pattern = text(obj["pattern"])?.let { p -> runCatching { Regex(p) }.getOrNull() },
            checksum = rule("checksum", { text(it)?.takeIf { n -> n in CHECKSUMS } }, defaults?.checksum),
            prefix = text(obj["prefix"])?.uppercase(),
            country = text(obj["country"])?.uppercase(),
            normalization = obj["normalization"]?.takeIf { it.isJsonArray }?.asJsonArray
                ?.mapNotNull { text(it)?.takeIf { n -> n in NORMALIZATIONS } },
            example = text(obj["example"]),
        )
    }

    /** Maps a failed submit to a [BankAccountSubmitError]. */
    fun submitError(error: Throwable, keys: List<String>): BankAccountSubmitError {
        // Only 409 and 400 from the API carry meaning. Anything else, including non-API errors, is
        // a generic failure.
        if (error !is ApiException) return BankAccountSubmitError.Failed()
        if (error.statusCode == 409) return BankAccountSubmitError.Conflict
        if (error.statusCode != 400) return BankAccountSubmitError.Failed()
        // An unknown or missing reason leaves the problem null.
        val body = error.responseBody
        // `charset` is never reported back from a submit reason.
        val problem = text(body?.get("reason"))
            ?.let { name -> BankAccountProblem.entries.firstOrNull { it != BankAccountProblem.CHARSET && it.wire == name } }
        // The reported field is used only when it is one of keys. Otherwise the first body
        // property named after a key is taken, and the key stays null when none match.
        val field = text(body?.get("field"))
        val key = when {
            field in keys -> field
            body != null -> body.keySet().firstOrNull { it in keys }
            else -> null
        }
        return BankAccountSubmitError.Invalid(key, problem)
    }

    /**
     * The value as it is stored: folds Arabic-Indic and Extended Arabic-Indic digits to Latin
     * 0-9, then applies the field's normalization rules when it has any; otherwise drops
     * separators and upper-cases letters unless the field is digits-only.
     */
    fun clean(field: BankAccountField, raw: String): String {
        // Each character maps to exactly one, so length is kept: "٠١٢" becomes "012".
        var text = String(CharArray(raw.length) { i ->
            val scalar = raw[i].code
            when (scalar) {
                in 0x0660..0x0669 -> (scalar - 0x0660 + 0x30).toChar() // Arabic-Indic -> Latin
                in 0x06F0..0x06F9 -> (scalar - 0x06F0 + 0x30).toChar() // Extended Arabic-Indic -> Latin
                else -> scalar.toChar()
            }
        })
        // Any normalization list, even an empty one, replaces the default cleaning below, and only
        // the listed steps apply.
        field.normalization?.let { rules ->
            if ("remove_spaces" in rules) text = text.replace(WHITESPACE, "")
            if ("remove_dashes" in rules) text = text.replace(DASHES, "")
            if ("remove_dots" in rules) text = text.replace(".", "")
            if ("uppercase" in rules) text = text.uppercase()
            return text
        }
        // With no charset and a non-IBAN type, only whitespace drops; dashes, dots and case stay
        // as typed.
        val unconstrained = field.charset == null && field.identifierType != IBAN
        if (unconstrained) return text.replace(WHITESPACE, "")
        // Without normalization rules, whitespace, every dash-form separator and dots drop.
        text = text.replace(SEPARATORS, "")
        return if (field.charset == DIGITS) text else text.uppercase()
    }

    /** The display form of a value: IBANs in groups of four; everything else as captured. */
    fun format(field: BankAccountField, cleaned: String): String =
        if (field.identifierType == IBAN) ibanGroups(cleaned) else cleaned

    /**
     * "DE89370400440532013000" becomes "DE89 3704 0044 0532 0130 00"; the last group may be short.
     */
    fun ibanGroups(cleaned: String): String = cleaned.chunked(4).joinToString(" ")

    /**
     * The field that reads back as the payout account: the IBAN when there is one, else an
     * account number, else the first field.
     */
    fun accountField(fields: List<BankAccountField>): BankAccountField? =
        fields.firstOrNull { it.identifierType == IBAN }
            ?: fields.firstOrNull { it.identifierType in ACCOUNT_NUMBERS }
            ?: fields.firstOrNull()

    /** The account value masked for display. */
    fun masked(fields: List<BankAccountField>, values: Map<String, String>): String {
        val field = accountField(fields)
        val value = field?.let { values[it.key] }.orEmpty()
        return if (field?.identifierType == IBAN) {
            // For "DE89370400440532013000" the first eight show in two groups, then (22 - 12 + 3)
            // / 4 = 3 dot groups, then the last four: "DE89 3704 •••• •••• •••• 3000". At 12 or
            // fewer characters no dots appear, and empty pieces drop, so an empty value gives "".
            val visibleStart = value.take(8)
            // Hidden middle characters show as four-dot groups.
            val visibleEnd = value.drop(8).takeLast(4)
            ((visibleStart.chunked(4) + List((maxOf(value.length - 12, 0) + 3) / 4) { "••••" } + visibleEnd)
                .filter { it.isNotEmpty() }).joinToString(" ")
        } else {
            // Only the last four characters are passed on. With no fields the value is empty.
            BankModel.displayMask(value.takeLast(4)).orEmpty()
        }
    }

    /** The entry hint: the field's example run through this field's own cleaning and formatting. */
    fun placeholder(field: BankAccountField): String? =
        field.example?.let { format(field, clean(field, it)) }

    // Keyboard and input behavior derive from the rules, so every field picks up the right
    // keyboard, case, and formatting.

    /** Whether this field is purely numeric and should open the number pad. */
    fun isNumeric(field: BankAccountField): Boolean = field.charset == DIGITS

    /** Whether this field is case-folded to upper case as the user types. */
    fun isUppercase(field: BankAccountField): Boolean =
        field.charset == ALPHANUMERIC || field.charset == LETTERS ||
            field.identifierType == IBAN || (field.normalization?.contains("uppercase") == true)

    /** The first problem with `value`, or `null` when it passes every rule this field authors. */
    fun problem(field: BankAccountField, value: String): BankAccountProblem? {
        // An optional empty value skips every other rule.
        if (value.isEmpty()) return if (field.required) BankAccountProblem.REQUIRED else null
        // Checks run in a fixed order and the first failure wins. A value with a bad character
        // reports CHARSET even when its length is also wrong.
        field.charset?.let { name -> if (CHARSETS[name]?.matches(value) == false) return BankAccountProblem.CHARSET }
        // The comparison is case-sensitive against the upper-cased prefix, so it relies on the
        // value having been cleaned first.
        field.prefix?.let { if (!value.startsWith(it)) return BankAccountProblem.COUNTRY_MISMATCH }
        // The value's own country code when it carries one: an IBAN's first two characters,
        // a BIC's fifth and sixth.
        val channel = when (field.identifierType) {
            IBAN -> value.take(2)
            // For "DEUTDEFF" this reads "DE".
            BIC -> value.drop(4).take(2)
            else -> null
        }
        // A channel shorter than two characters skips the country check; the length rules run
        // after it.
        field.country?.let { country ->
            if (channel?.length == 2 && channel != country) return BankAccountProblem.COUNTRY_MISMATCH
        }
        field.minLength?.let { if (value.length < it) return BankAccountProblem.LENGTH }
        field.maxLength?.let { if (value.length > it) return BankAccountProblem.LENGTH }
        field.pattern?.let { if (!it.matches(value)) return BankAccountProblem.FORMAT }
        // The IBAN checksum only applies to a value that opens like an IBAN; anything else is a
        // format problem.
        if (field.checksum == IBAN_MOD97 && !IBAN_START.matches(value)) return BankAccountProblem.FORMAT
        // A checksum name with no CHECKSUMS entry adds no check.
        field.checksum?.let { name ->
            if (CHECKSUMS[name]?.invoke(value) == false) return BankAccountProblem.CHECKSUM
        }
        return null
    }

    // ISO 13616 mod-97, computed by streaming the rearranged string and reducing mod 97 per
    // digit, since the full number does not fit a 64-bit integer. Letters convert to two-digit
    // codes (A=10 ... Z=35).
    fun isValidIban(iban: String): Boolean {
        // Lower-case letters fail here, so the value must already be upper case.
        if (!Regex("[A-Z]{2}[0-9]{2}[A-Z0-9]+").matches(iban)) return false
        // The first four characters move to the end, so "GB82WEST..." is checked as "WEST...GB82".
        val rearranged = iban.drop(4) + iban.take(4)
        var remainder = 0
        for (ch in rearranged) {
            val code = if (ch.isDigit()) ch.toString() else (ch.code - 55).toString()
            // The remainder stays below 97, so remainder * 10 + 9 never overflows an Int.
            for (digit in code) remainder = (remainder * 10 + (digit - '0')) % 97
        }
        return remainder == 1
    }

    // Weighted mod-10 check digit: weights cycle through the given series, each product
    // contributes its last digit, and the check digit completes the sum to the next multiple
    // of ten.
    private fun checkDigit(digits: String, weights: IntArray): Int {
        var sum = 0
        // The * and % operators bind equally, left to right, so this adds (digit * weight) % 10.
        // Digits "12" with weights 3,7 add 3 + 4 = 7.
        digits.forEachIndexed { index, ch -> sum += (ch - '0') * weights[index % weights.size] % 10 }
        // The outer % 10 turns a sum already on a multiple of ten into check digit 0 rather than
        // 10. For a sum of 7 the check is 3.
        return (10 - sum % 10) % 10
    }

    // CLABE: 18 digits, weights 3,7,1 over the first 17, the last digit the check.
    fun isValidClabe(clabe: String): Boolean {
        if (!Regex("[0-9]{18}").matches(clabe)) return false
        return checkDigit(clabe.take(17), intArrayOf(3, 7, 1)) == clabe[17] - '0'
    }

    // CBU: 22 digits; a 7-digit block with its check digit (weights 7,1,3,9), then a 13-digit
    // block with its own (weights 3,9,7,1).
    fun isValidCbu(cbu: String): Boolean {
        if (!Regex("[0-9]{22}").matches(cbu)) return false
        // Digits 0-6 form the first block with its check at index 7. Digits 8-20 form the second
        // with its check at index 21.
        if (checkDigit(cbu.take(7), intArrayOf(7, 1, 3, 9)) != cbu[7] - '0') return false
        return checkDigit(cbu.substring(8, 21), intArrayOf(3, 9, 7, 1)) == cbu[21] - '0'
    }

    // ABA routing: 9 digits, weights 3,7,1 repeating; the weighted sum must be a multiple of ten.
    fun isValidAbaRouting(routing: String): Boolean {
        if (!Regex("[0-9]{9}").matches(routing)) return false
        val weights = intArrayOf(3, 7, 1)
        var sum = 0
        // Full products are summed here, unlike checkDigit. "011000015" gives 0+7+1+0+0+0+0+7+5 =
        // 20, a multiple of ten.
        routing.forEachIndexed { index, ch -> sum += (ch - '0') * weights[index % 3] }
        return sum % 10 == 0
    }

    /** The display label for a field; its identifier type must have a [COPY] entry. */
    fun label(field: BankAccountField): Int = COPY.getValue(field.identifierType).first

    /** The helper line for a field; its identifier type must have a [COPY] entry. */
    fun help(field: BankAccountField): Int = COPY.getValue(field.identifierType).second

    // --- Validation tables ------------------------------------------------------------------

    private val CHARSETS: Map<String, Regex> = mapOf(
        "digits" to Regex("[0-9]+"),
        "alphanumeric" to Regex("[A-Za-z0-9]+"),
        "letters" to Regex("[A-Za-z]+"),
    )
    private val CHECKSUMS: Map<String, (String) -> Boolean> = mapOf(
        IBAN_MOD97 to { iban: String -> isValidIban(iban) },
        "clabe" to { clabe: String -> isValidClabe(clabe) },
        "cbu" to { cbu: String -> isValidCbu(cbu) },
        "aba" to { routing: String -> isValidAbaRouting(routing) },
    )
    private val NORMALIZATIONS = setOf("remove_spaces", "remove_dashes", "remove_dots", "uppercase")
    // Identifier types that read back as the account number when there is no IBAN.
    private val ACCOUNT_NUMBERS = setOf("account_number", "clabe", "cbu_cvu", "nuban")

    // Per-key defaults, used for bare keys and as the base that authored rules override.
    private val BARE: Map<String, BankAccountField> = mapOf(
        "iban" to BankAccountField(
            key = "iban", identifierType = "iban",
            minLength = 15, maxLength = 34, charset = "alphanumeric",
            checksum = IBAN_MOD97,
        ),
        "account_number" to BankAccountField(
            key = "account_number", identifierType = "account_number",
            minLength = 4, maxLength = 34, charset = "alphanumeric",
        ),
        // A "bank_identifier" key shows as the "Bank code" entry.
        "bank_identifier" to BankAccountField(
            key = "bank_identifier", identifierType = "bank_code",
        ),
        "registration_id" to BankAccountField(
            key = "registration_id", identifierType = "registration_id",
        ),
    )

    // Compiled once.
    private val WHITESPACE = Regex("[\\s\\p{Z}\\u200B-\\u200D\\uFEFF]")
    private val DASHES = Regex("[\\-\\u2010-\\u2015]")
    /**
     * This is the union of WHITESPACE, DASHES and the dot; keep it in step with those two.
     */
    private val SEPARATORS = Regex("[\\s\\p{Z}\\u200B-\\u200D\\uFEFF\\-\\u2010-\\u2015.]")
    // An IBAN opens with two letters and two check digits (ISO 13616).
    private val IBAN_START = Regex("[A-Z]{2}[0-9]{2}.*")

    private fun array(obj: JsonObject, name: String): JsonArray? {
        val value = obj[name]
        return if (value != null && value.isJsonArray) value.asJsonArray else null
    }

    // A wire string, trimmed, and only a string — a numeric element must not read as text
    // through primitive coercion.
    private fun text(element: JsonElement?): String? {
        // Blank strings read as null after trimming, so a whitespace-only key makes its entry
        // unusable.
        if (element == null || !element.isJsonPrimitive || !element.asJsonPrimitive.isString) return null
        return element.asString.trim().takeIf { it.isNotEmpty() }
    }

    private fun positive(element: JsonElement): Int? {
        if (!element.isJsonPrimitive || !element.asJsonPrimitive.isNumber) return null
        val number = element.asDouble
        // Whole numbers written as 4.0 pass; 4.5, 0 and negatives read as null.
        if (number <= 0 || number % 1 != 0.0) return null
        // toInt clamps values above Int.MAX_VALUE.
        return number.toInt()
    }
}
