package me.didit.sdk.features.bank

import com.google.gson.annotations.SerializedName

/**
 * Microdeposit context: the masked account, when the deposits arrive, and how many attempts the
 * user has left.
 */
data class BankMicrodeposits(
    @SerializedName("account_mask") val accountMask: String? = null,
    @SerializedName("arrives_at") val arrivesAt: String? = null,
    @SerializedName("attempts_left") val attemptsLeft: Int? = null,
) {
    /** True unless the attempts are known to be used up. */
    val canSubmitAmounts: Boolean get() = attemptsLeft == null || attemptsLeft > 0
}
