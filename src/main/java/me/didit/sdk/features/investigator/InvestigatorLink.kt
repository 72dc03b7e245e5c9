/*
 * Turns an investigator page link into kind, id, token and optional language, or null. parse takes
 * kind, id and language from the path and the token from the fragment, then defers to of, which
 * checks the id and token formats.
 */
package me.didit.sdk.features.investigator

import java.net.URI

/** A parsed investigator link. */
data class InvestigatorLink(
    val kind: InvestigatorLinkKind,
    val id: String,
    val token: String,
    val language: String? = null,
) {
    /** Never exposes the token. */
    override fun toString() = "InvestigatorLink(kind=$kind, id=$id)"

    companion object {
        private val TOKEN = Regex("^[a-f0-9]{64}$")
        private val ID = Regex("^[a-f0-9-]{36}$")

        // an investigator page path: /[lang/]investigator-(request|decision)/<id>
        private val PAGE_PATH = Regex(
            "^/(?:([a-zA-Z-]+)/)?investigator-(request|decision)/([a-f0-9-]{36})/?$",
        )

        /** Parses a page link with the token in its fragment; null when it is not a valid link. */
        fun parse(link: String): InvestigatorLink? {
            // Malformed input makes the URI constructor throw, and runCatching turns that into
            // null.
            val uri = runCatching { URI(link.trim()) }.getOrNull() ?: return null
            val path = uri.rawPath ?: return null
            val m = PAGE_PATH.matchEntire(path) ?: return null
            val language = m.groupValues[1]
            val kind = if (m.groupValues[2] == "request") {
                InvestigatorLinkKind.REQUEST
            } else {
                InvestigatorLinkKind.DECISION
            }
            val id = m.groupValues[3]
            // The fragment is split on "&" and the first "token=" entry wins, so "#a=1&token=abc"
            // yields "abc"; with no such entry the result is null.
            val token = uri.rawFragment
                ?.split("&")
                ?.firstOrNull { it.startsWith("token=") }
                ?.removePrefix("token=")
                ?: return null
            // An absent language group comes back as an empty string, which is mapped to null
            // here.
            return of(kind, id, token, language.takeIf { it.isNotEmpty() })
        }

        fun of(kind: InvestigatorLinkKind, id: String, token: String, language: String? = null): InvestigatorLink? {
            if (!ID.matches(id) || !TOKEN.matches(token)) return null
            return InvestigatorLink(kind, id, token, language)
        }
    }
}
