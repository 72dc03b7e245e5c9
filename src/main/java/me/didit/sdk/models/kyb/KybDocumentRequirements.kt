/*
 * Holds three optional lists of KybDocumentMatchField checks, read by Gson from must_match,
 * must_show and should_match, each null when absent.
 */
package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

data class KybDocumentRequirements(
    @SerializedName("must_match") val mustMatch: List<KybDocumentMatchField>? = null,
    @SerializedName("must_show") val mustShow: List<KybDocumentMatchField>? = null,
    @SerializedName("should_match") val shouldMatch: List<KybDocumentMatchField>? = null
)
