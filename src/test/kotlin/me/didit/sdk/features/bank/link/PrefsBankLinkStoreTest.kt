/*
 * Checks that PrefsBankLinkStore reads back what it saves without leaving it in plain text in its
 * SharedPreferences file, that the instance id survives a new store instance, and that clearing
 * removes the token.
 */
package me.didit.sdk.features.bank.link

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsBankLinkStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun valuesAreStoredEncryptedAndReadBack() {
        val store = PrefsBankLinkStore(context)
        store.saveToken("link-token-123")
        assertEquals("link-token-123", store.readToken())
        // Reads the raw values of the store's own preferences file to check that the token does
        // not appear in any of them as written.
        val stored = context.getSharedPreferences("didit_bank_link", Context.MODE_PRIVATE).all.values
        assertFalse(stored.any { it.toString().contains("link-token-123") })
        // A second store over the same context gives the same id, so the id is persisted and not
        // made anew each time.
        assertEquals(store.instanceId(), PrefsBankLinkStore(context).instanceId())
        store.clearToken()
        assertNull(store.readToken())
        // a value that does not decrypt reads as absent
        assertNull(BankLinkCipher().decrypt("not-sealed"))
    }
}
