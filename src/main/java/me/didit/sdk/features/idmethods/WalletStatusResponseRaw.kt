package me.didit.sdk.features.idmethods

import com.google.gson.annotations.SerializedName
import me.didit.sdk.models.session.WalletProviderRaw

// ── Raw JSON shape (private DTO) ──────────────────────────────────────────────

/** Raw poll response from the wallet status endpoint. */
internal data class WalletStatusResponseRaw(
    @SerializedName("wallet_verification_id") val walletVerificationId: String? = null,
    @SerializedName("provider") val provider: WalletProviderRaw? = null,
    @SerializedName("outcome") val outcome: String? = null,
    @SerializedName("next_action") val nextAction: String? = null,
    @SerializedName("current_step") val currentStep: String? = null,
    @SerializedName("interaction") val interaction: String? = null,
    @SerializedName("verification_code") val verificationCode: String? = null,
    @SerializedName("failure_reason") val failureReason: String? = null,
)
