package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Company search result. While [searchResolved] is not true the registry is still searching and
 * the status is polled; [searchedBy] tells which input the registry searched on.
 */
data class KybSearchResponse(
    @SerializedName("selectable_companies") val selectableCompanies: List<KybCompanySearchResult> = emptyList(),
    @SerializedName("search_resolved") val searchResolved: Boolean? = null,
    @SerializedName("searched_by") val searchedBy: String? = null,
)
