package me.didit.sdk.features.bank

internal data class BankState(
    val screen: BankScreen = BankScreen.LOADING,
    val config: BankConfig? = null,
    val country: String? = null,
    val suggestions: List<BankInstitution> = emptyList(),
    val isLoadingSuggestions: Boolean = false,
    /** The suggestions request failed (not just empty). */
    val suggestionsFailed: Boolean = false,
    val query: String = "",
    /** null while not searching; a list (possibly empty) while a search is active. */
    val searchResults: List<BankInstitution>? = null,
    val isSearching: Boolean = false,
    /** A search failed (vs. returning no banks). */
    val searchFailed: Boolean = false,
    val institution: BankInstitution? = null,
    val isStarting: Boolean = false,
    val accounts: List<BankAccountOption> = emptyList(),
    val selectedAccountId: String? = null,
    val resultKind: BankResultKind = BankResultKind.Failure(BankFailure.FAILED),
    val resultActions: BankResultActions = BankResultActions(),
    val attemptsUsed: Int = 0,
    val maxAttempts: Int = 0,
    val accountMask: String? = null,
    val isSkipping: Boolean = false,
    val isCancelling: Boolean = false,
    val cancelFailed: Boolean = false,
    /** Banks that refused the connection, so they can't be picked again. */
    val refusedInstitutionIds: Set<String> = emptySet(),
    val closeMatch: BankCloseMatch? = null,
    val microdeposits: BankMicrodeposits? = null,
    val canResumeDeposits: Boolean = false,
    /** Account-holder count. */
    val holderCount: Int? = null,
    /** Country → fallback methods offered on top of the config's. */
    val statusFallbacks: Map<String?, Set<String>> = emptyMap(),
    /** Country → fallback methods the user refused, so they are not offered again. */
    val refusedMethods: Map<String?, Set<String>> = emptyMap(),
    val isSubmitting: Boolean = false,
    val fallbackError: String? = null,
    val submissionUncertain: Boolean = false,
    /** The manual fallback was actually requested (not merely offered). */
    val usedFallback: Boolean = false,
    /** The country the account lookup ran for. */
    val accountLookupCountry: String? = null,
    /** Countries whose account lookup was refused. */
    val refusedLookupCountries: Set<String> = emptySet(),
    val typedLaunch: Boolean = false,
    val accountFields: List<BankAccountField> = emptyList(),
    val accountValues: Map<String, String> = emptyMap(),
    val accountError: BankAccountSubmitError? = null,
    val credentialLaunch: Boolean = false,
    val credentialFields: List<BankCredentialField> = emptyList(),
    val credentialError: BankCredentialSubmitError? = null,
    /** The screen the "Other ways to verify" view was opened from. */
    val otherWaysFrom: BankScreen? = null,
    val waysCountry: String? = null,
) {
    val isTypedAccount: Boolean get() = accountLookupCountry != null || typedLaunch
    // With no picked bank, only a credential launch makes this true.
    val isCredentialLogin: Boolean get() = credentialLaunch || institution?.collectsCredentials == true

    /** Country for the account lookup: the lookup's own country, else the fallback country. */
    val lookupCountry: String? get() = accountLookupCountry ?: fallbackCountry

    /**
     * True when the region's first connect method is `account_lookup` and the lookup country
     * hasn't refused it.
     */
    val startsWithAccountCheck: Boolean
        get() {
            // An empty or missing method list gives null here, so the check is false.
            val first = config?.connectMethods(lookupCountry)?.firstOrNull()
            return first == "account_lookup" && lookupCountry !in refusedLookupCountries
        }

    /**
     * The region offers Connect with bank (`open_banking`).
     */
    val offersSignIn: Boolean
        get() = (config?.connectMethods(lookupCountry) ?: emptyList()).contains("open_banking")

    /**
     * Account lookup first and no sign-in path exists.
     */
    val accountCheckOnly: Boolean
        get() = startsWithAccountCheck && !offersSignIn

    /**
     * True when a lookup country is known, the result can't continue, no typed lookup is active,
     * the country hasn't refused the lookup, and the country's methods list account lookup.
     */
    val canOpenAccountLookup: Boolean
        get() {
            val country = lookupCountry ?: return false
            // A result that can continue, or an active typed lookup, never reopens the lookup.
            if (resultActions.canContinue || isTypedAccount) return false
            if (country in refusedLookupCountries) return false
            // Account lookup may appear anywhere in the country's list. This differs from
            // startsWithAccountCheck, which needs it first.
            return config?.countryMethods(country)?.contains("account_lookup") ?: false
        }

    /**
     * Country whose region governs the fallbacks: the "other ways" country, else the one the
     * lookup ran for, else the picked bank's, else the chosen country.
     */
    val fallbackCountry: String?
        get() = waysCountry ?: accountLookupCountry ?: institution?.country ?: country

    /** The fallback the user took: null if not used, else which one. */
    val fallbackMethod: String?
        get() = when {
            // Any used fallback that isn't microdeposits counts as the statement path. Either
            // pending deposit data or being on the microdeposit screen marks microdeposits.
            usedFallback -> if (microdeposits != null || screen == BankScreen.MICRODEPOSIT) "microdeposits" else "statement"
            else -> null
        }

    /**
     * Fallbacks offered as buttons: none when the result can continue; otherwise the config's and
     * the status's microdeposit/statement methods, minus those refused in this country.
     */
    val availableFallbacks: Set<String>
        get() {
            // A result that can continue shows no fallbacks at all.
            if (resultActions.canContinue) return emptySet()
            val region = fallbackCountry
            // Config and status fallbacks are merged. If no fallback country is known, the status
            // map has nothing for it and only the config's methods remain.
            val declared = (config?.fallbackMethods(region) ?: emptySet()) + (statusFallbacks[region] ?: emptySet())
            // Only these two methods become buttons. Any other declared method is dropped here.
            val surfaced = declared.filter { it == "microdeposits" || it == "statement" }.toSet()
            // Refusals are kept per country, so a method refused in one country is still offered
            // in another.
            return surfaced - (refusedMethods[region] ?: emptySet())
        }

    /** True when the config lists more than one country. */
    val canChangeCountry: Boolean get() = (config?.countries?.size ?: 0) > 1

    /** true when the query is not blank (a live search is active). */
    val isQueryActive: Boolean get() = query.isNotBlank()

    // This is null when nothing is selected or the selected id is no longer among the accounts. If
    // ids repeat, the first match wins.
    val selectedAccount: BankAccountOption?
        get() = accounts.firstOrNull { it.id == selectedAccountId }

    // Banks that are down or that refused the connection stay listed but can't be picked.
    fun canChoose(bank: BankInstitution): Boolean = !bank.isDown && bank.id !in refusedInstitutionIds
}
