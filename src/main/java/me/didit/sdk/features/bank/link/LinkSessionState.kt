/*
 * Session snapshot from snake_case JSON; the raw status and step strings are mapped to typed
 * values on every access.
 */
package me.didit.sdk.features.bank.link

import com.google.gson.annotations.SerializedName

data class LinkSessionState(
    val status: String?,
    val step: String?,
    @SerializedName("link_id") val linkId: String?,
    val error: LinkOutcomeError?,
    val progress: LinkProgress?,
    val redirect: LinkRedirect?,
    @SerializedName("expires_at") val expiresAt: String?,
    val detail: LinkStepDetail?,
) {
    /**
     * A null or unrecognized status maps to UNKNOWN through LinkStatus.of.
     */
    val statusValue: LinkStatus get() = LinkStatus.of(status)
    val stepValue: BankLinkStep get() = BankLinkStep.of(step)
}
