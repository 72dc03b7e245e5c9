package me.didit.sdk.transactions

import com.google.gson.annotations.SerializedName

/**
 * A transaction evaluation as the backend returns it.
 *
 * @param transactionId Id to fetch the transaction again with.
 * @param status The evaluation's status.
 * @param actionRequired An action the user must complete, or `null` when none is needed.
 */
data class DiditTransactionResult(
    @SerializedName("transaction_id") val transactionId: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("action_required") val actionRequired: DiditTransactionAction? = null,
)

/**
 * An action a transaction requires.
 *
 * @param type The action's kind, e.g. `wallet_ownership`.
 * @param token Token that opens the action's flow (the wallet-ownership widget token).
 */
data class DiditTransactionAction(
    @SerializedName("type") val type: String? = null,
    @SerializedName("token") val token: String? = null,
)
