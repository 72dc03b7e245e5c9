package me.didit.sdk.features.bank.link

import com.google.gson.annotations.SerializedName

/** Compact institution reference. */
data class LinkInstitutionRef(
    val id: String?,
    val name: String?,
    val country: String?,
    @SerializedName("logo_url") val logoUrl: String?,
)
