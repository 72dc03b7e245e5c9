package me.didit.sdk.features.bank.link

import com.google.gson.annotations.SerializedName

/** The accounts offered for selection. */
data class LinkOfferedAccounts(
    val items: List<LinkOfferedAccount>?,
    @SerializedName("min_selected") val minSelected: Int?,
    val reduced: Boolean?,
)
