package me.didit.sdk.transactions

/**
 * Options for [me.didit.sdk.DiditSdk.submitTransaction] and
 * [me.didit.sdk.DiditSdk.getTransaction].
 *
 * @param baseUrl API base URL; `null` uses the SDK's default.
 * @param autoLaunchAction Launch the action the result requires (wallet ownership) at once.
 * @param onActionComplete Called once a launched action closes, with the transaction fetched
 *                         again or the reason it could not be launched or fetched.
 */
class DiditTransactionOptions(
    val baseUrl: String? = null,
    val autoLaunchAction: Boolean = false,
    val onActionComplete: ((Result<DiditTransactionResult>) -> Unit)? = null,
)
