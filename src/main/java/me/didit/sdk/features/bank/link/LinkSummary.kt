/*
 * Holds the deserialized description of a Bank Link link, with snake_case JSON keys mapped to
 * camelCase properties through Gson's SerializedName. The raw mode and access strings are kept as
 * received, and typed views of them are derived on demand.
 */
package me.didit.sdk.features.bank.link

import com.google.gson.annotations.SerializedName

/**
 * Readable description of a Bank Link link. Every field is nullable.
 */
data class LinkSummary(
    val id: String?,
    val mode: String?,
    val access: String?,
    val status: String?,
    @SerializedName("allowed_origins") val allowedOrigins: List<String>?,
    val language: String?,
    val customer: LinkCustomer?,
    val consent: LinkConsent?,
    val data: List<String>?,
    val history: LinkHistory?,
    @SerializedName("consent_days") val consentDays: Int?,
    @SerializedName("renewal_action") val renewalAction: String?,
    val institution: LinkInstitutionRef?,
    val segment: String?,
    @SerializedName("allow_one_time_fallback") val allowOneTimeFallback: Boolean?,
    val renew: LinkRenewInfo?,
) {
    /**
     * Custom getter, so BankLinkMode.of runs on every read and nothing is cached; the access view
     * below works the same way.
     */
    val modeValue: BankLinkMode get() = BankLinkMode.of(mode)
    val accessValue: BankLinkAccess get() = BankLinkAccess.of(access)
}
