package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Listed-company declaration sent with the key people and echoed back in the session.
 * [parentCompany] is set only for [SUBSIDIARY_OF_LISTED_COMPANY].
 */
data class KybListedCompanyDeclaration(
    @SerializedName("type") val type: KybListedCompanyType? = null,
    @SerializedName("stock_exchange") val stockExchange: String? = null,
    @SerializedName("isin") val isin: String? = null,
    @SerializedName("parent_company") val parentCompany: String? = null,
)
