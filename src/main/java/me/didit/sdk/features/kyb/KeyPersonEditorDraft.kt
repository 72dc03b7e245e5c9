/*
 * Holds the editable state of one key-person form as Compose state, filled from an existing
 * KybKeyPersonInput or, when that is null, from defaults and the given role.
 */
package me.didit.sdk.features.kyb

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.math.BigDecimal
import java.util.Locale
import me.didit.sdk.models.kyb.KybKeyPersonInput

class KeyPersonEditorDraft(
    initial: KybKeyPersonInput?,
    initialRole: String,
) {
    var entityType by mutableStateOf(initial?.entityType ?: "person")
    /**
     * A full name takes precedence over a company name, and either one fills the single name
     * field.
     */
    var name by mutableStateOf(initial?.fullName ?: initial?.companyName ?: "")
    var email by mutableStateOf(initial?.email ?: "")
    var selectedRoles by mutableStateOf(initial?.effectiveRoles ?: listOf(initialRole))
    var nationality by mutableStateOf(initial?.nationality ?: Locale.getDefault().country)
    var registration by mutableStateOf(initial?.registrationNumber ?: "")
    var ownership by mutableStateOf(
        initial?.ownershipPercent?.let { BigDecimal.valueOf(it).stripTrailingZeros().toPlainString() } ?: "",
    )
    var extraValues by mutableStateOf(
        buildMap {
            initial?.position?.let { put("position", it) }
            initial?.phoneNumber?.let { put("phone_number", it) }
            initial?.dateOfBirth?.let { put("date_of_birth", it) }
            // Custom fields are added last, so on a clashing key they replace position, phone or
            // birth-date values; null values become empty strings.
            initial?.customFields?.forEach { (key, value) -> put(key, value?.toString().orEmpty()) }
        },
    )
    var skip by mutableStateOf(initial?.skipVerification == true)
}
