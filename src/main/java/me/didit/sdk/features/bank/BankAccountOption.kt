package me.didit.sdk.features.bank

/** An account offered for selection after the bank connected. */
data class BankAccountOption(val id: String, val name: String, val mask: String)
