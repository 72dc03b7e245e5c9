package me.didit.sdk.features.bank.link

import java.net.URI
import java.net.URLDecoder

/**
 * A parsed Bank Link return link: either a `.../bank/return` path (matched
 * by path regardless of the host) or a link carrying a `didit_resume`
 * parameter.
 */
internal data class BankLinkReturnUrl(
    /** The link as received. */
    val address: String,
    /** True when the route ends in `/bank/return`. */
    val isBankReturn: Boolean,
    /** The resume code carried in the query or fragment, when present. */
    val resumeCode: String?,
) {
    companion object {
        /**
         * Parse [address]; returns the link, or null when it is not a Bank
         * Link return link at all.
         */
        fun parse(address: String): BankLinkReturnUrl? {
            if (address.isEmpty()) return null
            val uri = runCatching { URI(address) }.getOrNull()
            // didit_resume is looked up in the query and the fragment alike.
            val resumeCode = queryParameters(uri, address)["didit_resume"].orEmpty().takeIf { it.isNotEmpty() }
            // Match by path, not by host; both forms of the path are accepted.
            val route = routeOf(uri, address)
            val isBankReturn = route.endsWith("/bank/return") || route.endsWith("/bank/return/")
            if (!isBankReturn && resumeCode == null) return null
            return BankLinkReturnUrl(address, isBankReturn, resumeCode)
        }

        /**
         * `/<host><path>` with duplicate slashes collapsed, for route matching;
         * the raw address when it could not be parsed.
         */
        private fun routeOf(uri: URI?, address: String): String =
            if (uri == null) {
                address
            } else {
                ("/" + uri.host.orEmpty() + uri.path.orEmpty()).replace(Regex("//+"), "/")
            }

        /**
         * The query and fragment parameters merged into one map (a later
         * duplicate overwrites an earlier one). Percent-decodes every value.
         */
        private fun queryParameters(uri: URI?, address: String): Map<String, String> {
            val sources =
                if (uri != null) {
                    listOfNotNull(uri.rawQuery, uri.rawFragment)
                } else {
                    address.substringAfter('?', "").split('&', '#').filter { it.isNotEmpty() }
                }
            val map = LinkedHashMap<String, String>()
            for (source in sources) {
                for (pair in source.split('&')) {
                    val key = pair.substringBefore('=', "")
                    if (key.isEmpty()) continue
                    map[key] = decode(pair.substringAfter('=', ""))
                }
            }
            return map
        }

        /** Percent-decode a raw query value; the raw value is kept when decoding fails. */
        private fun decode(value: String): String {
            return if (value.contains('%')) {
                runCatching { URLDecoder.decode(value, "UTF-8") }.getOrElse { value }
            } else {
                value
            }
        }
    }
}
