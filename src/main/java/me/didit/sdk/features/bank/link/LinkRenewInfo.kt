/*
 * Renewal details: current and new end times kept as unparsed strings, plus account previews and
 * scopes.
 */
package me.didit.sdk.features.bank.link

import com.google.gson.annotations.SerializedName

data class LinkRenewInfo(
    @SerializedName("current_ends_at") val currentEndsAt: String?,
    @SerializedName("new_ends_at") val newEndsAt: String?,
    val accounts: List<LinkAccountPreview>?,
    val scopes: List<String>?,
)
