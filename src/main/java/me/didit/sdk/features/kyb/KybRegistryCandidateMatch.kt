package me.didit.sdk.features.kyb

import java.text.Normalizer
import me.didit.sdk.models.kyb.KybCompanySearchResult

/**
 * Finds the registry candidate (if any) that corresponds to the form the user just entered.
 *
 * Two signals, registration number wins on a conflict:
 *   1. normalized registration number — the strongest signal (CUI, CIF, RCS…);
 *   2. normalized company name — the weaker signal, kept strict (exact normalized equality).
 */
internal object KybRegistryCandidateMatch {
    /** Shortest normalized registration number worth matching. */
    private const val MIN_REGISTRATION_NUMBER_LENGTH = 5

    /** Shortest normalized company name worth matching. */
    private const val MIN_NAME_LENGTH = 3

    /**
     * Legal-form tokens dropped during name normalization, so a legal form that appears only on
     * one side does not block a match.
     */
    private val LEGAL_FORM_TOKENS = setOf(
        "ab", "ag", "aps", "as", "bv", "bvba", "co", "company", "corp", "corporation",
        "cv", "cva", "de", "doo", "eood", "gmbh", "inc", "incorporated", "kft", "kk",
        "limited", "llc", "llp", "lllp", "lp", "ltd", "ltda", "mbh", "nv", "ood",
        "oy", "oyj", "pjsc", "plc", "pte", "pty", "pvt", "sa", "sarl", "sas",
        "sro", "sl", "slu", "spa", "srl", "ug", "zrt",
    )

    /** Letters that NFKD leaves undecomposed (no combining mark), folded to ASCII by hand. */
    private val UNDECOMPOSED_LETTERS = mapOf(
        'ß' to "ss", 'æ' to "ae", 'œ' to "oe", 'ø' to "o", 'đ' to "d",
        'ð' to "d", 'ł' to "l", 'þ' to "th", 'ı' to "i",
    )
    /**
     * Removes the combining marks NFKD splits off, e.g. "é" becomes "e" plus an accent that is
     * dropped here.
     */
    private val DIACRITICS = Regex("\\p{Mn}+")
    /**
     * Any run of characters other than letters and digits separates tokens.
     */
    private val NOT_A_WORD = Regex("[^\\p{L}\\p{N}]+")

    /**
     * The first candidate whose normalized registration number, or else normalized name, equals
     * the entered one; null if none. [registrationNumber] may be blank.
     */
    fun firstMatch(
        companyName: String,
        registrationNumber: String,
        candidates: List<KybCompanySearchResult>,
    ): KybCompanySearchResult? {
        // Numbers are checked first, so a number match wins even when another candidate matches by
        // name. Example: "ro-12 345" normalizes to "RO12345", which has 7 characters.
        val enteredNumber = normalizeRegistrationNumber(registrationNumber)
        // Numbers shorter than 5 characters skip straight to the name check.
        if (enteredNumber.length >= MIN_REGISTRATION_NUMBER_LENGTH) {
            // A candidate with no number normalizes to "", which never equals an entered number of
            // 5 or more characters.
            candidates.firstOrNull { normalizeRegistrationNumber(it.registrationNumber.orEmpty()) == enteredNumber }
                ?.let { return it }
        }

        // Reached when the number is too short or no candidate shares it.
        val enteredName = normalizeName(companyName)
        if (enteredName.length >= MIN_NAME_LENGTH) {
            // The first equal name in list order wins.
            return candidates.firstOrNull { normalizeName(it.name) == enteredName }
        }
        return null
    }

    /** Uppercased, keeping only ASCII letters and digits. */
    fun normalizeRegistrationNumber(value: String): String =
        value.uppercase().filter { it in '0'..'9' || it in 'A'..'Z' }

    /**
     * ASCII-folded, lowercased name with punctuation stripped, word tokens in order, and
     * single-letter and legal-form tokens (Ltd, GmbH, SAS, SRL, Inc…) dropped.
     *
     * If nothing is left after dropping, all tokens are kept, so a name made only of legal-form
     * tokens does not normalize to an empty string.
     */
    fun normalizeName(value: String): String {
        // Lowercasing runs before the map, so uppercase "Ø" or "Æ" is folded too. Example: "Müller
        // & Søhne GmbH" becomes "muller & sohne gmbh".
        val folded = Normalizer.normalize(value, Normalizer.Form.NFKD)
            .replace(DIACRITICS, "")
            .lowercase()
            .map { UNDECOMPOSED_LETTERS[it] ?: it.toString() }
            .joinToString("")
        val tokens = folded.split(NOT_A_WORD).filter { it.isNotEmpty() }
        // Example: tokens [muller, sohne, gmbh] keep "muller sohne". "A B Co" drops everything, so
        // all tokens are kept instead.
        val distinctive = tokens.filter { it.length > 1 && it !in LEGAL_FORM_TOKENS }
        return (distinctive.ifEmpty { tokens }).joinToString(" ")
    }
}
