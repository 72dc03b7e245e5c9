package me.didit.sdk.features.bank.link

import com.google.gson.annotations.SerializedName

/** Institution catalog response with an optional paging cursor. */
data class LinkInstitutionList(
    val items: List<LinkInstitution>?,
    val countries: List<String>?,
    val query: String?,
    val total: Int? = null,
    @SerializedName("next_cursor") val nextCursor: String? = null,
)
