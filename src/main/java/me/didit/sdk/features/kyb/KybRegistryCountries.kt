package me.didit.sdk.features.kyb

import me.didit.sdk.models.session.SessionStepData

/** Registry-enabled countries for KYB search; falls back to the accepted countries. */
internal fun resolveKybCountryOptions(data: SessionStepData?): List<String> =
    data?.kybRegistryEnabledCountries?.takeIf { it.isNotEmpty() }
        ?: data?.kybAcceptedCountries.orEmpty()
