package me.didit.sdk.features.idmethods

import me.didit.sdk.models.session.WalletProvider

/**
 * How ConnectID is presented on the ID method screen: its copy and its logos.
 */
internal object ConnectIdPresentation {
    /**
     * A provider label equal to this counts as no label of its own, so buttonLabel returns null
     * for it.
     */
    private const val ARTWORK_LABEL: String = "Verify"

    /**
     * The claim through which a provider asks for bank account details.
     */
    const val BANK_ACCOUNT_CLAIM: String = "beneficiary_account_au"

    /**
     * The representative named when the provider names none.
     */
    const val DEFAULT_REPRESENTATIVE: String = "Didit"

    /**
     * The parties the ConnectID disclosure heading names.
     *
     * @param provider The node the cloud API sent for ConnectID, or null when absent.
     * @param brandingName The branding record's name for the app, used when the provider names no beneficiary.
     * @param brandingLogoUrl
     *   The branding record's logo, shown when the provider sends no beneficiary logo.
     */
    fun parties(provider: WalletProvider?, brandingName: String?, brandingLogoUrl: String?): ConnectIdParties =
        ConnectIdParties(
            representativeName = provider?.representativeName ?: DEFAULT_REPRESENTATIVE,
            beneficiaryName = if (provider?.hasBeneficiary == true) {
                // When the provider says it has a beneficiary, its name is used as sent, even if
                // null, and the branding name is never consulted.
                provider.beneficiaryName
            } else {
                // A blank branding name becomes null, so the heading names no beneficiary rather
                // than an empty one.
                brandingName?.takeIf { it.isNotBlank() }
            },
            beneficiaryLogoUrl = provider?.beneficiaryLogoUrl ?: brandingLogoUrl,
            dataSharingDescription = provider?.dataSharingDescription,
        )

    /**
     * The configured sentence on an English screen when it has text; the translated purpose
     * otherwise.
     */
    fun purpose(sentence: String?, languageCode: String, translated: String): String {
        if (!isEnglish(languageCode)) return translated
        if (sentence.isNullOrBlank()) return translated
        return sentence
    }

    /**
     * Only the language part is compared: "en", "EN-au" and "en_GB" match, while "eng" does not.
     */
    private fun isEnglish(languageCode: String): Boolean =
        languageCode.substringBefore('-').substringBefore('_').equals("en", ignoreCase = true)

    /** Whether the "which banks and wallets" disclosure is offered at all. */
    fun showsAvailableOn(provider: WalletProvider?): Boolean =
        provider?.showInfoContent == true

    /**
     * Whether to say that no banking details are shared.
     *
     * Withheld when the provider asks for bank account details via claims or requires them via
     * required_claims, or when its intro names bank details, because the sentence is then not true.
     */
    fun showsNoBankingInfo(provider: WalletProvider?): Boolean {
        if (!showsAvailableOn(provider)) return false
        // showsAvailableOn already returns false for null; the null check here lets provider be
        // used as non-null below.
        if (provider == null || provider.claims?.contains(BANK_ACCOUNT_CLAIM) == true) return false
        if (provider.requiredClaims?.contains(BANK_ACCOUNT_CLAIM) == true) return false
        if (ConnectIdIntro.from(provider.introTextType) == ConnectIdIntro.BANK_DETAILS_PLUS_PERSONAL_INFO) return false
        return true
    }

    /** The "{label} with ConnectID" button text. Null when the provider sets no label of its own. */
    fun buttonLabel(provider: WalletProvider?): String? {
        // A blank label or the artwork label yields null, so no button text is built.
        val label = provider?.buttonLabel?.takeIf { it.isNotBlank() && it != ARTWORK_LABEL } ?: return null
        return "$label with ConnectID"
    }
}
