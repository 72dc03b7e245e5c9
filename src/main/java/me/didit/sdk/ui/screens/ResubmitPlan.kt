package me.didit.sdk.ui.screens

import java.util.Locale
import me.didit.sdk.models.session.ResubmitReason

/**
 * Pure resubmission planning. [lines] feed the re-entry "what to fix"
 * card; [count] is the number of plan STEPS, where all selfie / face entries
 * (selfie + liveness + age + face match) count as ONE step.
 */
internal data class ResubmitPlan(
    val count: Int,
    val isExpired: Boolean,
    val lines: List<ResubmitLine>,
) {
    /**
     * Each helper here is stateless. Feature names are compared only after uppercasing, and mostly
     * only after mapping through name.
     */
    companion object {
        // Backend-only checks — a session's `features` CAN carry them (e.g.
        // `AML_MONITORING`) but they're NOT plan steps, so they must NOT inflate
        // `count`.
        private val backendOnly = setOf(
            "AML", "AML_MONITORING", "DATABASE_VALIDATION",
            "IP_ANALYSIS", "FACE_SEARCH",
            "KYB_REGISTRY", "KYB_KEY_PEOPLE", "KYB_COMPANY_AML",
        )

        // Selfie-capture features. A session can carry several of them as
        // separate entries, but together they count as one step.
        private val face = setOf("LIVENESS", "FACE_MATCH", "AGE_ESTIMATION", "FACE")

        // Normalises a per-reason feature to the capture-step name.
        private val nameAliases = mapOf("OCR_BACK" to "OCR", "FACE" to "LIVENESS")
        fun name(feature: String): String {
            // Kotlin's uppercase() ignores the device locale, so "liveness" becomes "LIVENESS"
            // even on a Turkish-locale phone.
            val u = feature.uppercase()
            // For example "ocr_back" gives "OCR" and "face" gives "LIVENESS". Any other name is
            // only uppercased.
            return nameAliases[u] ?: u
        }

        /**
         * stepName and reasonText get the normalised step name and the raw reason. Their results
         * only fill lines. A null reasons map behaves like an empty one.
         */
        fun make(
            features: List<String>,
            reasons: Map<String, ResubmitReason>?,
            stepName: (String) -> String?,
            reasonText: (String) -> String,
        ): ResubmitPlan {
            // Sets the display order of lines. A step missing from features sorts last, and ties
            // fall back to the reason map's key.
            val order = features.map { name(it) }
            val items = (reasons ?: emptyMap())
                .map { Triple(it.key, it.value.feature.uppercase(), it.value.reason) }
                .filter { it.second !in backendOnly && it.second != "UNKNOWN" }
                .sortedWith(compareBy(
                    { order.indexOf(name(it.second)).takeIf { i -> i >= 0 } ?: Int.MAX_VALUE },
                    { it.first },
                ))

            // DISPLAYED lines: one step can carry several reasons, and two features
            // (e.g. OCR + OCR_BACK) can both POINT TO the same step —
            // map through `name` and drop duplicate step+reason rows.
            val lines = items.map { ResubmitLine(stepName(name(it.second)), reasonText(it.third)) }.distinct()

            // COUNT: plan steps without the backend-only checks. Any face entries
            // count as ONE selfie step; the result is at least 1.
            val real = features.map { it.uppercase() }.filter { it !in backendOnly }
            val hasFace = real.any { it in face }
            // Example: ["OCR", "LIVENESS", "FACE_MATCH", "AML"] gives 1 selfie step plus OCR, so
            // 2. Empty or all-backend features still give 1.
            val count = ((if (hasFace) 1 else 0) + real.count { it !in face }).coerceAtLeast(1)
            // Document-expired fault: EVERY flagged item says the ID is expired.
            val isExpired = items.isNotEmpty() &&
                items.all { it.third.uppercase() == "DOCUMENT_EXPIRED" }
            // lines can be empty while count is at least 1, for example when reasons is null.
            return ResubmitPlan(count = count, isExpired = isExpired, lines = lines)
        }

        /**
         * The words for the kept features: mapped through [name], `NFC`
         * dropped, mapped through [word], deduplicated and put in
         * mid-sentence form.
         */
        fun keptWords(
            kept: List<String>,
            locale: Locale,
            word: (String) -> String?,
        ): List<String> = kept
            .map { name(it) }
            .filter { it != "NFC" }
            .mapNotNull { word(it) }
            .distinct()
            // Lowercase for mid-sentence use — only after dedupe. German nouns
            // keep their capital.
            .map { lowercasedWord(it, locale) }

        /**
         * The display word in mid-sentence form: first letter lowercased unless
         * the word starts with two capitals (an initialism such as "NFC") or the
         * locale is German.
         */
        fun lowercasedWord(word: String, locale: Locale): String = when {
            // German is checked before anything else, so even initialisms and empty words come
            // back unchanged.
            locale.language == "de" -> word // German nouns stay capitalised
            word.isEmpty() -> word
            // "NFC" is kept, "Passport" becomes "passport", and a one-letter "A" becomes "a"
            // because a missing second char is not upper.
            isUpper(locale, word[0]) && isUpper(locale, word.getOrNull(1)) -> word
            else -> word[0].lowercase(locale) + word.substring(1)
        }

        /** `Character.isUpperCase` with the locale pinned. */
        private fun isUpper(locale: Locale, char: Char?): Boolean =
            char != null && char.toString() != char.toString().lowercase(locale)

        /** True when every non-backend feature redone or kept is a selfie feature and none is `FACE_MATCH`. */
        fun isSelfieOnly(redone: List<String>, kept: List<String>?): Boolean {
            // A null kept list means "not selfie-only", whatever redone holds.
            if (kept == null) return false
            // FACE has already been mapped to LIVENESS here.
            val all = (redone + kept).map { name(it) }.filter { it !in backendOnly }
            // An empty list after filtering is false, and any FACE_MATCH entry is false too.
            return all.isNotEmpty() && "FACE_MATCH" !in all && all.all { it in face }
        }
    }
}
