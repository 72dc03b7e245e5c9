/*
 * Keeps one verification ID in private shared preferences, tagged with the SHA-256 hex hash of the
 * session token rather than the token itself. The ID is handed back only to a caller presenting
 * the same token.
 */
package me.didit.sdk.features.bank

import android.content.Context
import java.security.MessageDigest

internal class BankRedirectRecovery(context: Context) : BankRedirectStore {
    private val preferences = context.getSharedPreferences("didit_bank_redirect", Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is stored or when the stored hash differs from this token's hash;
     * otherwise it returns the stored verification ID.
     */
    override fun read(sessionToken: String): String? =
        preferences.getString("session", null)
            ?.takeIf { it == sessionToken.bankRedirectKey() }
            ?.let { preferences.getString("verification", null) }

    /**
     * Overwrites any previous pair. commit writes synchronously and reports whether the write
     * succeeded.
     */
    override fun save(sessionToken: String, verificationId: String): Boolean =
        preferences.edit()
            .putString("session", sessionToken.bankRedirectKey())
            .putString("verification", verificationId)
            .commit()

    override fun clear(sessionToken: String) {
        // Wipes the whole preferences file, but only when this token owns the stored entry, so
        // another session's record survives.
        if (read(sessionToken) != null) preferences.edit().clear().commit()
    }

    private fun String.bankRedirectKey(): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the key is always 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
