package me.didit.sdk.features.bank.link

import com.google.gson.annotations.SerializedName

/** Data returned in a Bank Link step result. Fields depend on the step. */
data class LinkStepDetail(
    @SerializedName("institution_id") val institutionId: String?,
    @SerializedName("institution_name") val institutionName: String?,
    @SerializedName("can_continue_one_time") val canContinueOneTime: Boolean?,
    val verification: String?,
    @SerializedName("resend_after") val resendAfter: Int?,
    @SerializedName("code_length") val codeLength: Int?,
    @SerializedName("return_mode") val returnMode: String?,
    @SerializedName("offered_count") val offeredCount: Int?,
    @SerializedName("min_selected") val minSelected: Int?,
    val existing: LinkRenewInfo?,
    @SerializedName("accounts_count") val accountsCount: Int?,
    @SerializedName("ends_at") val endsAt: String?,
    val reused: Boolean?,
    val reduced: Boolean?,
    val access: String?,
    @SerializedName("manage_url") val manageUrl: String?,

    @SerializedName("institution_logo_url") val institutionLogoUrl: String? = null,
    @SerializedName("institution_country") val institutionCountry: String? = null,
    @SerializedName("one_time_only") val oneTimeOnly: Boolean? = null,
    @SerializedName("approved_at") val approvedAt: String? = null,
) {
    /** The typed [access] value, or null when [access] is absent. */
    val accessValue: BankLinkAccess? get() = access?.let { BankLinkAccess.of(it) }

    /** [manageUrl] if it is an https address, else null. */
    val safeManageUrl: String? get() = manageUrl?.takeIf { isHttpsAddress(it) }
}
