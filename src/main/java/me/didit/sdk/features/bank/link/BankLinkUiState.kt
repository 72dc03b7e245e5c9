package me.didit.sdk.features.bank.link

/**
 * All state of the bank-linking flow, together with the values derived
 * from it (the active screen, the visible institution slice, the consent
 * context).
 */
internal data class BankLinkUiState(
    // --- session ---------------------------------------------------------
    val link: LinkSummary? = null,
    val linkRef: String? = null,
    val state: LinkSessionState? = null,
    val ending: BankLinkEnding = BankLinkEnding.FAILED,
    val entrySeen: Boolean = false,
    val consentChecked: Boolean = false,

    // --- picker ----------------------------------------------------------
    /** The user's segment, `"personal"` or `"business"`; when unset the
     *  list falls back to `link.segment`. */
    val segmentChoice: String? = null,
    val institution: LinkInstitutionRef? = null,
    /** Set once the preset bank failed, so the list is no longer narrowed to it. */
    val presetBankFailed: Boolean = false,
    val institutions: List<LinkInstitution> = emptyList(),
    val isLoadingInstitutions: Boolean = false,
    val institutionsFailed: Boolean = false,
    val hasLoadedInstitutions: Boolean = false,
    val isRetryingInstitutions: Boolean = false,
    val query: String = "",
    val institutionsTotal: Int? = null,
    val nextCursor: String? = null,
    val isLoadingMore: Boolean = false,
    val hasLoadedMorePages: Boolean = false,
    /** Error from loading more pages, kept apart from the base list. */
    val moreError: BankListMoreError? = null,
    val moreErrorTick: Int = 0,
    val newBanks: NewBanks? = null,
    val country: String? = null,
    /** Countries that have banks — a country is needed only when there are several. */
    val knownCountries: List<String> = emptyList(),
    val isChoosingCountry: Boolean = false,
    val offeredAccounts: LinkOfferedAccounts? = null,
    val selectedAccounts: Set<String> = emptySet(),
    val accountsFailed: Boolean = false,
    val email: String = "",
    val code: String = "",
    /** Whether the user is choosing another bank. */
    val isChoosingAnotherBank: Boolean = false,

    // --- contract v2: consent review + one-time start ---------------------
    val isContractV2: Boolean = false,
    /** Banks found ineligible during this session. */
    val ineligibleBankIds: Set<String> = emptySet(),
    val reviewConsent: LinkConsent? = null,
    val reviewConsentFor: String? = null,
    val reviewConsentFailed: Boolean = false,
    /** Code of a refused start. */
    val startRefusal: String? = null,
    val isReviewingOneTime: Boolean = false,
    val isFinishingInBackground: Boolean = false,

    // --- processing + result + nav ----------------------------------------
    val isBusy: Boolean = false,
    val actionError: BankLinkException? = null,
    /** The bank-side session is already closed. */
    val isSessionLost: Boolean = false,
    val isBankSheetOpen: Boolean = false,
    /** Whether the user has already checked the status again. */
    val hasCheckedAgain: Boolean = false,
    /** Whether redeeming the held code can be retried. */
    val canRetryRedeem: Boolean = false,
    /** The link was not found. */
    val isNotFound: Boolean = false,
    /** The flow has ended. */
    val isEnded: Boolean = false,
    /** Bank URL waiting to be opened. */
    val pendingBankUrl: String? = null,
) {
    /** Which page the flow is on. */
    val screen: BankLinkScreen get() = screenOf(this)

    /** Whether "use another bank" is offered: never on contract v2 or for a renew. */
    val offersAnotherBank: Boolean
        get() = !(isContractV2 || link?.modeValue == BankLinkMode.RENEW)

    /** The bank list can't be opened for a renew. */
    val canOpenBankList: Boolean get() = link?.modeValue != BankLinkMode.RENEW

    /**
     * The effective access mode. A live `state.detail` overrides the link's;
     * defaults to `ongoing` when neither is known.
     */
    val effectiveAccess: BankLinkAccess
        get() = state?.detail?.accessValue ?: link?.accessValue ?: BankLinkAccess.ONGOING

    /**
     * A failure the user can recover from: a connect session, back in `opened`
     * on the institution step, carrying `bank_cancelled` or `bank_unavailable`.
     */
    val recoverableFailure: BankLinkRecoverableFailure?
        get() {
            val state = state ?: return null
            val code = state.error?.code
            // Only a connect session that is back in `opened` on the institution step can recover.
            if (link?.modeValue != BankLinkMode.CONNECT || state.statusValue != LinkStatus.OPENED ||
                state.stepValue != BankLinkStep.INSTITUTION
            ) {
                return null
            }
            val cancelled = code == "bank_cancelled"
            val unavailable = code == "bank_unavailable"
            if (!cancelled && !unavailable) return null
            // Without an institution id the failure is still reported, just with no bank
            // reference.
            val instRef = state.detail?.institutionId?.let {
                // A missing bank name becomes an empty string.
                LinkInstitutionRef(it, state.detail?.institutionName.orEmpty(), null, null)
            }
            // The flag is true for `bank_cancelled` and false for `bank_unavailable`.
            return BankLinkRecoverableFailure(cancelled, instRef)
        }

    // A preset institution or an explicit pick skips the country step, and so does a single known
    // country, which shownCountry uses directly.
    val needsCountry: Boolean
        get() = link?.institution == null && country == null && knownCountries.size > 1

    /** The user's pick, else the only known country. */
    val shownCountry: String? get() = country ?: knownCountries.singleOrNull()

    /**
     * The loaded list narrowed to the preset bank (unless it can't be used)
     * and to the chosen segment.
     */
    val visibleInstitutions: List<LinkInstitution>
        get() {
            // The link's segment counts only when it is exactly "personal" or "business"; any
            // other value leaves the list unfiltered by segment.
            val segmentValue = segmentChoice
                ?: link?.segment?.takeIf { it == "personal" || it == "business" }
            val preset = link?.institution?.id
            // Any recoverable failure also drops the preset narrowing, so after a cancelled or
            // unavailable preset bank the whole list shows again; contract v2 never narrows to the
            // preset.
            val presetRefused = isContractV2 || presetBankFailed || recoverableFailure != null
            val requiredPreset = preset?.takeUnless { presetRefused }
            return institutions.filter { bank ->
                if (requiredPreset != null && bank.id != requiredPreset) return@filter false
                val segments = bank.segments
                // A bank with no segments list passes every segment, and with no segment chosen
                // nothing is dropped. With segment "business", a bank listing only ["personal"] is
                // hidden.
                if (segments != null && segmentValue != null && segmentValue !in segments) {
                    return@filter false
                }
                true
            }
        }

    /** The consent context — the review consent on v2, the link's consent on v1. */
    val consent: LinkConsent?
        get() = if (isContractV2) reviewConsent else link?.consent

    /** Whether Approve may be enabled (v2): a complete consent copy
     *  for the bank of the current step. */
    val canApprove: Boolean
        get() {
            // Contract v1 has no consent review, so Approve is never blocked here.
            if (!isContractV2) return true
            val consent = reviewConsent ?: return false
            val bankId = state?.detail?.institutionId
                ?: return false
            // The consent must carry a non-blank version and at least one block, and must have
            // been fetched for the bank of the current step; a copy left over from an earlier bank
            // keeps Approve disabled.
            return !consent.version.isNullOrBlank() &&
                !consent.blocks.isNullOrEmpty() &&
                bankId == reviewConsentFor
        }

    /** Offered only when the bank was unavailable and the session isn't final. */
    val canRetryBank: Boolean
        get() {
            if (ending != BankLinkEnding.BANK_UNAVAILABLE) return false
            // With no session state yet, the retry is still offered.
            val status = state?.statusValue ?: return true
            return !status.isFinal
        }
}
