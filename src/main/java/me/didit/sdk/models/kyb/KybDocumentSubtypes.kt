package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** A document subtype a group accepts, with its own age cap in days (null = any date). */
data class KybAcceptedDocumentSubtype(
    @SerializedName("subtype") val subtype: String,
    @SerializedName("max_age_days") val maxAgeDays: Int? = null,
    @SerializedName("must_list_owners") val mustListOwners: Boolean? = null,
)

/** Per-subtype settings: enabled == false hides the subtype; maxAgeDays null means any date. */
data class KybDocSubtypeConfigRaw(
    @SerializedName("enabled") val enabled: Boolean? = null,
    @SerializedName("max_age_days") val maxAgeDays: Int? = null,
)

/** A document already linked to the session. */
data class KybAddedDocument(
    @SerializedName("document_group") val documentGroup: String? = null,
    @SerializedName("document_subtype") val documentSubtype: String? = null,
    @SerializedName("issue_date") val issueDate: String? = null,
)
