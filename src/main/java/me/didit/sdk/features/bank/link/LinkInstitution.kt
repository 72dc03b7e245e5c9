/*
 * Institution details parsed by Gson, with snake_case JSON keys mapped to nullable properties;
 * only isSelectable derives a value.
 */
package me.didit.sdk.features.bank.link

import com.google.gson.annotations.SerializedName

data class LinkInstitution(
    val id: String?, val name: String?, val country: String?,
    @SerializedName("logo_url") val logoUrl: String?,
    val segments: List<String>?,
    @SerializedName("ongoing_access") val ongoingAccess: Boolean?,
    @SerializedName("corporate_accounts") val corporateAccounts: Boolean?,
    @SerializedName("requires_end_user_email") val requiresEndUserEmail: Boolean?,
    @SerializedName("bank_account_selection") val bankAccountSelection: Boolean?,
    @SerializedName("separate_history_consent") val separateHistoryConsent: Boolean?,
    val health: String?, val selectable: Boolean? = null,
    @SerializedName("unavailable_reason") val unavailableReason: String? = null,
    @SerializedName("one_time_only") val oneTimeOnly: Boolean? = null,
) {
    /**
     * An explicit selectable value wins; if it is null, any health other than exactly "down"
     * counts as selectable, so null health gives true.
     */
    val isSelectable: Boolean get() = selectable ?: (health != "down")
}
