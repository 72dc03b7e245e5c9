package me.didit.sdk.features.kyb

import me.didit.sdk.core.network.ApiException

// Registry errors after which the user may enter the company manually.
fun kybSearchFailureFallsBackToManualEntry(error: Throwable): Boolean {
    // Non-ApiException errors give a null code, so they never fall back to manual entry.
    val code = (error as? ApiException)?.errorCode
    return code == "kyb_registry_provider_unavailable" || code == "kyb_registry_country_unsupported"
}

const val KYB_COMPANY_NAME_MINIMUM_SEARCH_LENGTH = 3
