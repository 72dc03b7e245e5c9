/*
 * Contract for storing, reading and clearing a verification ID per session token.
 */
package me.didit.sdk.features.bank

internal interface BankRedirectStore {
    fun read(sessionToken: String): String?
    fun save(sessionToken: String, verificationId: String): Boolean
    fun clear(sessionToken: String)
}
