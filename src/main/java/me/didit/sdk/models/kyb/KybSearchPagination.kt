package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** Pagination info from a search response. */
data class KybSearchPagination(
    @SerializedName("total") val total: Int,
    @SerializedName("page") val page: Int,
    @SerializedName("per_page") val perPage: Int,
)
