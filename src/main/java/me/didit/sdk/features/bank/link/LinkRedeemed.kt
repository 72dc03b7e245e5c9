/*
 * Gson-parsed response for a redeemed link; snake_case keys map through SerializedName and every
 * field is nullable.
 */
package me.didit.sdk.features.bank.link

import com.google.gson.annotations.SerializedName

data class LinkRedeemed(
    val session: String?,
    @SerializedName("idle_timeout") val idleTimeout: Int?,
    val link: LinkSummary?,
    @SerializedName("link_ref") val linkRef: String?,
    @SerializedName("contract_version") val contractVersion: Int? = null,
)
