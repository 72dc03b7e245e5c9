/*
 * Checks ErrorMapping, which turns backend error codes or messages into user-facing copy. An exact
 * key gives both a title and a description, while a key found inside a longer code gives only a
 * title. An unmatched upper-case code gets the generic title, readable prose comes back unchanged,
 * and empty text stays empty.
 */
package me.didit.sdk.core.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorMappingTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun mapsApiKeysToCopyAndLeavesReadableMessages() {
        assertEquals("Your document has expired", ErrorMapping.getErrorMessage(context, "DOCUMENT_EXPIRED"))
        assertEquals("Your document has expired", ErrorMapping.getErrorDescription(context, "DOCUMENT_EXPIRED"))
        // partial match: a title, but no description
        assertEquals("Your document has expired", ErrorMapping.getErrorMessage(context, "X_DOCUMENT_EXPIRED"))
        assertNull(ErrorMapping.getErrorDescription(context, "X_DOCUMENT_EXPIRED"))
        // Readable text carrying a known error's wording maps to that error's title.
        assertEquals("Invalid document", ErrorMapping.getErrorMessage(context, "Invalid document uploaded"))
        // An upper-case code with no match gets the generic title, while lower-case prose below is
        // shown as it is.
        assertEquals("Unknown error", ErrorMapping.getErrorMessage(context, "SOME_NEW_CODE"))
        assertEquals("the server is down", ErrorMapping.getErrorMessage(context, "the server is down"))
        // a word that only stands inside some key, or no text, gets no key's title
        assertEquals("Unknown error", ErrorMapping.getErrorMessage(context, "DOCUMENT"))
        // Empty input comes back empty, not as the generic title.
        assertEquals("", ErrorMapping.getErrorMessage(context, ""))
    }
}
