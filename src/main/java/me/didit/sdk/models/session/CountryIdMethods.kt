package me.didit.sdk.models.session

/**
 * Effective ID Methods configuration for a country.
 */
data class CountryIdMethods(
    /** ISO 3166-1 alpha-2 country code. */
    val country: String,
    /** Whether the document add/scan option is enabled for this country. */
    val documentEnabled: Boolean,
    /** Effective ID Lookup config for the country. */
    val idLookup: IdLookupMethodConfig,
    /** Effective wallet config for the country. */
    val wallet: WalletMethodConfig,
    /** Whether document scanning is reserved as fallback. */
    val documentFallbackOnly: Boolean = false
) {
    companion object {
        /**
         * A missing document entry or enabled flag counts as enabled, but fallback-only holds only
         * when explicitly true. The entry's own country wins over the given code.
         */
        fun from(raw: CountryIdMethodsRaw, country: String): CountryIdMethods {
            return CountryIdMethods(
                country = raw.country ?: country,
                documentEnabled = raw.document?.enabled ?: true,
                idLookup = IdLookupMethodConfig.from(raw.idLookup),
                wallet = WalletMethodConfig.from(raw.wallet),
                documentFallbackOnly = raw.document?.fallbackOnly == true
            )
        }

        fun fromMap(raw: Map<String, CountryIdMethodsRaw>?): Map<String, CountryIdMethods>? {
            // A null map gives null, not an empty map.
            raw ?: return null
            // Each key is the fallback country and stays the key even if its entry names another
            // country.
            return raw.mapValues { (country, countryMethods) ->
                from(countryMethods, country)
            }
        }

        /** Configuration with only the document option enabled and ID Lookup and wallet disabled. */
        fun documentOnly(country: String): CountryIdMethods {
            return CountryIdMethods(
                country = country,
                documentEnabled = true,
                idLookup = IdLookupMethodConfig.DISABLED,
                wallet = WalletMethodConfig.DISABLED
            )
        }
    }
}
