/*
 * Applies a country code emitted by a flow to the coordinator as a default, but only until the
 * user has picked a country or typed a number.
 */
package me.didit.sdk.features.phone

import kotlinx.coroutines.flow.FlowCollector
import me.didit.sdk.models.session.PhoneAllowedChannels

internal class PhoneCoordinatorStartCollector(
    private val coordinator: PhoneCoordinator,
    private val phoneAllowedChannels: PhoneAllowedChannels?,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value == null || coordinator.userSelectedCountry ||
            coordinator._phoneNumber.value.isNotEmpty()) {
            return
        }
        // A null allowed-channels object means no country restriction, so any non-null code is
        // applied.
        if (phoneAllowedChannels == null || phoneAllowedChannels.isCountryAllowed(value)) {
            coordinator.applyCountry(value, phoneAllowedChannels)
        }
    }
}
