package me.didit.sdk.features.kyb

/** Selection state of the company-type field. */
internal sealed interface KybCompanyTypeSelection {
    /** No selection yet (blank text, no "Other" pick). */
    data object None : KybCompanyTypeSelection

    /** The company fits a listed option. */
    data class Option(val option: KybCompanyTypeOption) : KybCompanyTypeSelection

    /**
     * The company has a custom value not in (or absent from) the list,
     * or an "Other" choice without text yet.
     */
    data object Other : KybCompanyTypeSelection
}
