package me.didit.sdk.features.bank.link

import com.google.gson.annotations.SerializedName

/** One account offered for selection, identified by its `selection_token`. */
data class LinkOfferedAccount(
    @SerializedName("selection_token") val selectionToken: String,
    val name: String?,
    val type: String?,
    val usage: String?,
    val currency: String?,
    val mask: String?,
    val selected: Boolean?,
)
