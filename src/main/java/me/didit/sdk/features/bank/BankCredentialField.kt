package me.didit.sdk.features.bank

/** One field of the bank credential login. */
data class BankCredentialField(
    val key: String,
    val kind: BankCredentialKind,
    val label: String = "",
    val required: Boolean = true,
    val choices: List<BankCredentialChoice> = emptyList(),
    val prompt: String? = null,
    val challenge: Boolean = false
)
