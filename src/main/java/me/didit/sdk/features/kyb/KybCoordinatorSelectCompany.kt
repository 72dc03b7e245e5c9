/*
 * Selects a search result by sending the company's response id to the select endpoint on the IO
 * dispatcher, then either stores the returned check and shows the confirmation screen or publishes
 * the error message.
 */
package me.didit.sdk.features.kyb

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.kyb.KybCompanySearchResult
import me.didit.sdk.models.kyb.KybSelectPayload

internal suspend fun selectCompany(company: KybCompanySearchResult, coordinator: KybCoordinator) {
    // A null or blank response id returns before any state changes, so loading is never switched
    // on.
    val responseId = company.kybResponseId?.takeIf { it.isNotBlank() } ?: return
    coordinator._isLoading.value = true
    coordinator._errorMessage.value = null
    coordinator._selectedCompany.value = company

    val payload = KybSelectPayload(kybResponseId = responseId)
    val result = withContext(Dispatchers.IO) { selectCompanyRequest(coordinator, payload) }

    // Loading is cleared before branching, so both outcomes leave it off.
    coordinator._isLoading.value = false
    result.onSuccess { response ->
        coordinator._kybCheck.value = response
        coordinator.showScreen(KybScreen.CONFIRMATION)
    }.onFailure { error ->
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[KybCoordinator] Select failed: ${error.message}")
        coordinator._errorMessage.value = error.message
    }
}
