package me.didit.sdk.transactions

/**
 * Transaction data submitted for evaluation with [me.didit.sdk.DiditSdk.submitTransaction].
 *
 * @param fields The transaction's JSON fields, sent as the request body as given.
 */
data class DiditTransactionPayload(
    val fields: Map<String, Any?>,
)
