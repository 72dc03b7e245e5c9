package me.didit.sdk.features.bank

/** One option of a choice credential field: the wire [value] and the [label] shown for it. */
data class BankCredentialChoice(val value: String, val label: String)
