/*
 * Holds a bank institution as built by BankInstitutionRaw.toInstitution.
 */
package me.didit.sdk.features.bank

data class BankInstitution(
    val id: String,
    val name: String,
    val country: String,
    val logoUrl: String?,
    val isDown: Boolean,
    val searchesInProvider: Boolean = false,
    val collectsCredentials: Boolean = false,
)
