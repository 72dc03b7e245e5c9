package me.didit.sdk.features.idmethods

import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.CountryIdMethods
import me.didit.sdk.models.session.WalletProvider

/**
 * Pure decision logic for the identification-method flow: per-country method lookup, the
 * chooser's method groups, dispatch to screens, document fallback rules and the screen that
 * follows a lookup or wallet result.
 */
internal object IdMethodsModel {

    /** Lookup attempt budget used when neither the caller nor the config reports one. */
    const val DEFAULT_LOOKUP_MAX_ATTEMPTS = 2
    /**
     * Bounds for lookupMaxAttempts. Reported and configured values outside 1..5 are clamped, never
     * rejected.
     */
    private const val MIN_LOOKUP_MAX_ATTEMPTS = 1
    private const val MAX_LOOKUP_MAX_ATTEMPTS = 5

    /**
     * Per-country methods for [country], falling back to document only when there is no
     * config for the country. A null or empty country also yields document-only.
     */
    fun methodsForCountry(
        methods: Map<String, CountryIdMethods>?,
        country: String?,
    ): CountryIdMethods =
        if (country.isNullOrEmpty()) CountryIdMethods.documentOnly("")
        else methods?.get(country) ?: CountryIdMethods.documentOnly(country)

    /**
     * True when [country] can reach a method other than the plain document: an enabled
     * lookup, or an enabled wallet with at least one provider.
     */
    fun hasNonDocumentMethod(
        methods: Map<String, CountryIdMethods>?,
        country: String?,
    ): Boolean {
        // A wallet counts only with at least one provider, coming-soon providers included.
        // documentIsFallbackOnly, by contrast, ignores coming-soon providers.
        val cfg = methodsForCountry(methods, country)
        return cfg.idLookup.enabled || (cfg.wallet.enabled && cfg.wallet.providers.isNotEmpty())
    }

    /**
     * Countries the user may select: the document countries, in order, followed by every
     * configured country that offers a non-document method.
     */
    fun selectableCountryCodes(
        documentCountryCodes: List<String>,
        methods: Map<String, CountryIdMethods>?,
    ): List<String> {
        // LinkedHashSet drops duplicates and keeps first-seen order. A configured country already
        // in the document list stays at its document position.
        val codes = LinkedHashSet(documentCountryCodes)
        // Configured countries that offer only the document are not added unless they are already
        // document countries.
        methods?.keys?.forEach { if (hasNonDocumentMethod(methods, it)) codes.add(it) }
        return codes.toList()
    }

    /**
     * The single selectable country when it offers nothing but the document, or null
     * otherwise.
     */
    fun soleDocumentOnlyCountry(
        documentCountryCodes: List<String>,
        methods: Map<String, CountryIdMethods>?,
    ): String? =
        selectableCountryCodes(documentCountryCodes, methods)
            .singleOrNull()
            ?.takeIf { !hasNonDocumentMethod(methods, it) }

    /** Wallet providers of [entry], or none when the wallet block is disabled. */
    fun walletProviders(entry: CountryIdMethods): List<WalletProvider> =
        if (!entry.wallet.enabled) emptyList()
        else entry.wallet.providers

    /**
     * Lookup attempt budget: the [reported] value, else the configured one, clamped to
     * [MIN_LOOKUP_MAX_ATTEMPTS]..[MAX_LOOKUP_MAX_ATTEMPTS]; [DEFAULT_LOOKUP_MAX_ATTEMPTS]
     * when neither is known.
     */
    fun lookupMaxAttempts(entry: CountryIdMethods, reported: Int? = null): Int {
        // The reported value wins over the configured one even when both are set. Only a missing
        // pair returns the default, which skips the clamp but already lies inside it.
        val value = reported ?: entry.idLookup.maxAttempts ?: return DEFAULT_LOOKUP_MAX_ATTEMPTS
        // Example: a reported 0 becomes 1 and a configured 9 becomes 5, so one attempt is always
        // allowed.
        return value.coerceIn(MIN_LOOKUP_MAX_ATTEMPTS, MAX_LOOKUP_MAX_ATTEMPTS)
    }

    /** True while [attemptsUsed] is below the lookup attempt budget. */
    fun canRetryLookup(
        entry: CountryIdMethods,
        attemptsUsed: Int,
        reportedMaxAttempts: Int? = null,
    ): Boolean = attemptsUsed < lookupMaxAttempts(entry, reportedMaxAttempts)

    /** True when the lookup answer asks for a retry and the attempt budget still allows one. */
    fun canRetryAfterLookup(
        entry: CountryIdMethods,
        nextAction: LookupNextAction,
        attemptsUsed: Int,
        reportedMaxAttempts: Int? = null,
    ): Boolean = nextAction == LookupNextAction.RETRY &&
        canRetryLookup(entry, attemptsUsed, reportedMaxAttempts)

    /** Whether dropping out of [method] should offer the plain-document screen. */
    fun fallbackToDocument(entry: CountryIdMethods, method: IdVerificationMethod): Boolean {
        val flag = when (method) {
            IdVerificationMethod.WALLET -> entry.wallet.fallbackToDocument
            IdVerificationMethod.ID_LOOKUP -> entry.idLookup.fallbackToDocument
            IdVerificationMethod.DOCUMENT -> false
        }
        // A disabled document overrides the per-method fallback flag. DOCUMENT never falls back to
        // itself.
        return flag && entry.documentEnabled
    }

    /**
     * True when the document is configured as fallback only and some other method can
     * trigger that fallback: an enabled lookup or a wallet provider that is not coming soon.
     * Without such a method the document is shown as a plain option.
     */
    fun documentIsFallbackOnly(entry: CountryIdMethods): Boolean =
        entry.documentFallbackOnly &&
            (entry.idLookup.enabled ||
                walletProviders(entry).any { !it.isComingSoon })

    /**
     * "Try with document" only appears when the method's fallback is enabled, the document
     * is enabled and there is at least one document type.
     */
    fun canFallBackToDocument(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
        method: IdVerificationMethod,
    ): Boolean = fallbackToDocument(entry, method) && documentTypes.isNotEmpty()

    /**
     * The chooser's method groups in display order (wallet → document → lookup). Every group
     * after the first carries a divider above itself. A fallback-only document is left out.
     */
    fun methodGroups(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
    ): List<MethodGroup> {
        val wallet = walletProviders(entry)
        // documentIsFallbackOnly requires a usable alternative, so a fallback-only document is
        // still shown when the wallet has only coming-soon providers and lookup is off.
        val showDocument = entry.documentEnabled &&
            !documentIsFallbackOnly(entry) &&
            documentTypes.isNotEmpty()
        val groups = mutableListOf<MethodGroup>()
        // Coming-soon providers are listed too. Only the auto-skip and alternative checks treat
        // them differently.
        if (wallet.isNotEmpty()) {
            groups += MethodGroup(
                method = IdVerificationMethod.WALLET,
                options = wallet.map { MethodOption.Wallet(it) },
                dividerBefore = false,
            )
        }
        if (showDocument) {
            groups += MethodGroup(
                method = IdVerificationMethod.DOCUMENT,
                options = documentTypes.map { MethodOption.Document(it) },
                dividerBefore = groups.isNotEmpty(),
            )
        }
        if (entry.idLookup.enabled) {
            groups += MethodGroup(
                method = IdVerificationMethod.ID_LOOKUP,
                options = listOf(MethodOption.IdLookup),
                dividerBefore = groups.isNotEmpty(),
            )
        }
        return groups
    }

    /** A single document group without divider, or none when there are no document types. */
    fun documentGroup(documentTypes: List<DocumentType>): List<MethodGroup> =
        if (documentTypes.isEmpty()) emptyList()
        else listOf(
            MethodGroup(
                method = IdVerificationMethod.DOCUMENT,
                options = documentTypes.map { MethodOption.Document(it) },
                dividerBefore = false,
            ),
        )

    /** Flattened options across [groups], for the single-option auto-skip rule. */
    fun allOptions(groups: List<MethodGroup>): List<MethodOption> = groups.flatMap { it.options }

    /** The screen opened when [option] is chosen. */
    fun screenForOption(option: MethodOption): IdMethodScreen = when (option) {
        is MethodOption.Document -> IdMethodScreen.Entry
        is MethodOption.Wallet -> IdMethodScreen.WalletLaunch(option.provider.id)
        is MethodOption.IdLookup -> IdMethodScreen.LookupForm
    }

    /**
     * Single-option auto-skip: when the chooser would offer exactly one option, that
     * method's first screen is opened directly. With several options the chooser is shown.
     * A single document option yields null. A single wallet is not skipped to when it is
     * coming soon, when the country can be changed, or for the UAE Pass and BankID CZ wallets.
     */
    fun initialScreen(
        groups: List<MethodGroup>,
        canChangeCountry: Boolean = false,
    ): IdMethodScreen? {
        val options = allOptions(groups)
        // Zero options also opens the chooser, not just several.
        if (options.size != 1) return IdMethodScreen.Entry
        // Only a single document option returns null. A single lookup option is always skipped to,
        // with no coming-soon or country-change exceptions.
        return when (val option = options.first()) {
            is MethodOption.Document -> null
            is MethodOption.Wallet -> if (
                option.provider.isComingSoon ||
                canChangeCountry ||
                UaePass.isWallet(option.provider.id) ||
                BankIdCz.isWallet(option.provider.id)
            ) IdMethodScreen.Entry else screenForOption(option)
            is MethodOption.IdLookup -> screenForOption(option)
        }
    }

    /**
     * Whether [screen] shows the country row: always on the entry and document chooser,
     * on the lookup screens only when the country can be changed, otherwise never.
     */
    fun screenShowsCountryRow(screen: IdMethodScreen, canChangeCountry: Boolean): Boolean = when (screen) {
        // Every other screen, such as the wallet, failure and decline screens, hides the country
        // row.
        IdMethodScreen.Entry,
        IdMethodScreen.DocumentChooser,
        -> true
        IdMethodScreen.LookupForm,
        IdMethodScreen.LookupSelfieIntro,
        IdMethodScreen.LookupSelfie,
        -> canChangeCountry
        else -> false
    }

    /**
     * True when another method than [current] is available. [currentProviderId] excludes a
     * wallet page's own provider. An available country change always qualifies.
     */
    fun hasAlternativeMethod(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
        current: IdVerificationMethod,
        currentProviderId: String? = null,
        canChangeCountry: Boolean = false,
    ): Boolean {
        // A country change qualifies before any group is built, even for a country with no other
        // method.
        if (canChangeCountry) return true
        return methodGroups(entry, documentTypes).any { group ->
            if (group.method != current) {
                // Another method qualifies unless all it offers are coming-soon wallets.
                return@any group.options.any {
                    // Document and lookup options always qualify here. A wallet group counts only
                    // if one of its providers is not coming soon.
                    !(it is MethodOption.Wallet && it.provider.isComingSoon)
                }
            }
            // Same method: qualifies only when the chooser would offer a different wallet.
            if (current != IdVerificationMethod.WALLET) return@any false
            // With a null currentProviderId, any wallet that is not coming soon counts as an
            // alternative. For document and lookup the same-method group never counts.
            group.options.any {
                it is MethodOption.Wallet && !it.provider.isComingSoon && it.provider.id != currentProviderId
            }
        }
    }

    /**
     * Whether a lookup answer may offer "Try again": a RETRY within the attempt budget, or a
     * provider error asking for document fallback when that fallback is not available and
     * the budget still allows another attempt.
     */
    fun canRetryAfterAnswer(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
        outcome: LookupOutcome,
        nextAction: LookupNextAction,
        attemptsUsed: Int,
        reportedMaxAttempts: Int? = null,
    ): Boolean {
        // The budget bounds both paths. The provider-error path only adds the case where the
        // answer asks for document fallback that this country and document list cannot give.
        if (canRetryAfterLookup(entry, nextAction, attemptsUsed, reportedMaxAttempts)) return true
        // A provider error whose document fallback is unavailable may still be retried.
        if (outcome == LookupOutcome.PROVIDER_ERROR &&
            nextAction == LookupNextAction.FALLBACK_TO_DOCUMENT &&
            !canFallBackToDocument(entry, documentTypes, IdVerificationMethod.ID_LOOKUP) &&
            canRetryLookup(entry, attemptsUsed, reportedMaxAttempts)
        ) {
            return true
        }
        return false
    }

    /**
     * Where the lookup flow goes after an answer: COMPLETE/DECLINE complete the flow; else
     * the failure screen when a retry or document fallback is possible, otherwise a decline.
     */
    fun screenAfterLookup(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
        nextAction: LookupNextAction,
        attemptsUsed: Int,
        reportedMaxAttempts: Int? = null,
        outcome: LookupOutcome = LookupOutcome.NO_MATCH,
    ): IdMethodDestination = when (nextAction) {
        // A DECLINE answer ends the flow like COMPLETE. The Declined screen is used only when
        // neither retry nor document fallback remains.
        LookupNextAction.COMPLETE,
        LookupNextAction.DECLINE,
        -> IdMethodDestination.Complete
        else -> when {
            // The failure screen is reached if either retry or document fallback is possible. With
            // the default NO_MATCH outcome, the provider-error retry path in canRetryAfterAnswer
            // never applies.
            canRetryAfterAnswer(entry, documentTypes, outcome, nextAction, attemptsUsed, reportedMaxAttempts) ||
                canFallBackToDocument(entry, documentTypes, IdVerificationMethod.ID_LOOKUP) ->
                IdMethodDestination.Screen(IdMethodScreen.LookupFailed)
            // Neither retry nor document fallback is possible.
            else -> IdMethodDestination.Screen(IdMethodScreen.Declined(IdVerificationMethod.ID_LOOKUP))
        }
    }

    /**
     * The screen after a lookup error: the failure screen while the attempt budget or the
     * document fallback allows going on, otherwise a decline.
     */
    fun screenAfterLookupFailure(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
        attemptsUsed: Int,
        reportedMaxAttempts: Int? = null,
    ): IdMethodScreen =
        if (canRetryLookup(entry, attemptsUsed, reportedMaxAttempts) ||
            canFallBackToDocument(entry, documentTypes, IdVerificationMethod.ID_LOOKUP)
        ) IdMethodScreen.LookupFailed
        else IdMethodScreen.Declined(IdVerificationMethod.ID_LOOKUP)

    /** The wallet could not be started → wallet failure screen. */
    fun screenAfterWalletStartFailure(providerId: String): IdMethodScreen =
        IdMethodScreen.WalletFailed(providerId, WalletFailure.NOT_STARTED)

    /**
     * Where the wallet flow goes after a result: COMPLETE/DECLINE complete the flow, WAIT
     * shows the waiting screen, RETRY the failure screen, and FALLBACK_TO_DOCUMENT the
     * failure screen when document fallback is possible, otherwise a decline.
     */
    fun screenAfterWallet(
        entry: CountryIdMethods,
        documentTypes: List<DocumentType>,
        nextAction: WalletNextAction,
        providerId: String,
        outcome: WalletOutcome = WalletOutcome.FAILED,
        failureReason: String? = null,
    ): IdMethodDestination = when (nextAction) {
        WalletNextAction.COMPLETE,
        WalletNextAction.DECLINE,
        -> IdMethodDestination.Complete
        WalletNextAction.WAIT -> IdMethodDestination.Screen(IdMethodScreen.WalletWaiting(providerId))
        // RETRY and an available document fallback both lead to the same wallet failure screen
        // with the outcome and reason.
        WalletNextAction.RETRY -> IdMethodDestination.Screen(IdMethodScreen.WalletFailed(providerId, WalletFailure.of(outcome), failureReason))
        WalletNextAction.FALLBACK_TO_DOCUMENT ->
            if (canFallBackToDocument(entry, documentTypes, IdVerificationMethod.WALLET)) {
                IdMethodDestination.Screen(IdMethodScreen.WalletFailed(providerId, WalletFailure.of(outcome), failureReason))
            } else {
                // Unlike the lookup decline, the wallet decline carries the provider id.
                IdMethodDestination.Screen(IdMethodScreen.Declined(IdVerificationMethod.WALLET, providerId))
            }
    }
}
