/*
 * Persists Bank Link state in a private SharedPreferences file: an instance id, a hop, a token, a
 * resume code and a result, each under its own key. Objects are turned into JSON with Gson and
 * strings are stored directly, but every value passes through cipher.encrypt on write and
 * cipher.decrypt on read. Each clear method removes only its own key. If encryption returns null,
 * the write is skipped and logged, so a later read finds no stored value.
 */
package me.didit.sdk.features.bank.link

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.gson.Gson

import java.util.UUID

import me.didit.sdk.core.utils.SdkLogger

/** Bank Link store backed by SharedPreferences; every value is encrypted with [cipher] before it is stored. */
internal class PrefsBankLinkStore(
    context: Context,
    private val cipher: BankLinkCipher = BankLinkCipher(),
) : BankLinkStore {
    /**
     * Using the application context keeps this store from holding an Activity; MODE_PRIVATE
     * restricts the file to this app.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Synchronized on this store, so concurrent first calls on the same instance cannot each
     * generate and save a different UUID. An empty stored value counts as missing; if the new UUID
     * cannot be encrypted, it is still returned but not saved, so the next call creates another.
     */
    override fun instanceId(): String = synchronized(this) {
        read(INSTANCE)?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString().also { write(INSTANCE, it) }
    }

    override fun saveHop(hop: BankLinkHop) {
        write(HOP, gson.toJson(hop))
    }

    override fun readHop(): BankLinkHop? {
        val json = read(HOP) ?: return null
        // Unreadable or corrupted entries are treated as absent.
        return runCatching { gson.fromJson(json, BankLinkHop::class.java) }.getOrNull()
    }

    override fun clearHop() {
        delete(HOP)
    }

    override fun saveToken(token: String) {
        write(TOKEN, token)
    }

    override fun readToken(): String? = read(TOKEN)

    override fun clearToken() {
        delete(TOKEN)
    }

    override fun saveResumeCode(code: String) {
        write(RESUME_CODE, code)
    }

    override fun readResumeCode(): String? = read(RESUME_CODE)

    override fun clearResumeCode() {
        delete(RESUME_CODE)
    }

    override fun saveResult(replay: BankLinkReplay) {
        write(RESULT, gson.toJson(replay))
    }

    override fun readResult(): BankLinkReplay? {
        val json = read(RESULT) ?: return null
        // Unreadable or corrupted entries are treated as absent.
        return runCatching { gson.fromJson(json, BankLinkReplay::class.java) }.getOrNull()
    }

    override fun clearResult() {
        delete(RESULT)
    }

    /**
     * Returns null when the key is absent; otherwise it returns whatever cipher.decrypt gives for
     * the stored text.
     */
    private fun read(account: String): String? =
        preferences.getString(account, null)?.let { cipher.decrypt(it) }

    private fun write(account: String, value: String) {
        val encrypted = cipher.encrypt(value)
        if (encrypted == null) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[BankLink] could not encrypt $account; nothing was stored")
            }
            return
        }
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // read right after this sees the new value.
        preferences.edit().putString(account, encrypted).apply()
    }

    private fun delete(account: String) {
        preferences.edit().remove(account).apply()
    }

    /**
     * These strings are the stored preference keys and file name; renaming any of them leaves data
     * already on the device unreachable.
     */
    private companion object {
        const val HOP = "hop"
        const val INSTANCE = "instance_id"
        const val PREFERENCES = "didit_bank_link"
        const val RESULT = "result"
        const val RESUME_CODE = "resume_code"
        const val TOKEN = "link_token"
    }
}
