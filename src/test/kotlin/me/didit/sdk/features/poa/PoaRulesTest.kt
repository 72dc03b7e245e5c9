/*
 * Checks the proof-of-address rules against a document table parsed from JSON with Gson, and
 * checks how the upload manager turns a 400 encryption refusal into state. The table lists three
 * Spanish documents and one French one. Of the Spanish ones, one is disabled and one has a zero
 * age limit. The first two tests read age limits and default choices from this table; the third
 * feeds error responses to fresh managers and reads their state flows.
 */
package me.didit.sdk.features.poa

import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import me.didit.sdk.models.session.CountryPoaDocumentsRaw
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.PoaDocumentsAllowed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PoaRulesTest {
    /**
     * The anonymous TypeToken keeps the generic Map type at runtime, so Gson builds
     * CountryPoaDocumentsRaw values instead of plain maps.
     */
    private val allowed = PoaDocumentsAllowed.from(Gson().fromJson<Map<String, CountryPoaDocumentsRaw>>(
        """{"ESP": {"UTILITY_BILL": {"max_age_months": 3}, "BANK_STATEMENT": {"enabled": false, "max_age_months": 6},
            "GOVERNMENT_ISSUED_DOCUMENT": {"max_age_months": 0}},
           "FRA": {"BANK_STATEMENT": {"enabled": true}}}""",
        object : TypeToken<Map<String, CountryPoaDocumentsRaw>>() {}.type,
    ))

    @Test
    fun theAgeLimitHoldsOnlyForAnEnabledDocumentWithAPositiveLimitInThatCountry() {
        assertEquals(3, PoaRules.cutoffMonths(allowed, "ESP", POADocumentType.UTILITY_BILL))
        // BANK_STATEMENT gives null because it is disabled in ESP, GOVERNMENT_ISSUED_DOCUMENT
        // because its limit is 0, and FRA's UTILITY_BILL because FRA does not list that document
        // at all.
        assertNull(PoaRules.cutoffMonths(allowed, "ESP", POADocumentType.BANK_STATEMENT))
        assertNull(PoaRules.cutoffMonths(allowed, "ESP", POADocumentType.GOVERNMENT_ISSUED_DOCUMENT))
        assertNull(PoaRules.cutoffMonths(allowed, "FRA", POADocumentType.UTILITY_BILL))
    }

    @Test
    fun eachCountryOffersItsOwnDocumentsAndOnlyTheFirstOpenPicksOne() {
        // The disabled bank statement is dropped from ESP's list, while the zero-limit document
        // stays: being enabled and having an age limit are judged separately.
        assertEquals(listOf(POADocumentType.UTILITY_BILL, POADocumentType.GOVERNMENT_ISSUED_DOCUMENT), allowed!!.enabledDocuments("ESP"))
        // FRA has a single enabled document, so it is picked on the initial open. Without initial,
        // and with no earlier choice, nothing is picked.
        assertEquals(POADocumentType.BANK_STATEMENT, PoaRules.documentSelection(allowed, "FRA", null, initial = true))
        assertNull(PoaRules.documentSelection(allowed, "FRA", null))
        // A choice made for another country is not carried over.
        assertNull(PoaRules.documentSelection(allowed, "FRA", POADocumentType.UTILITY_BILL))
    }

    @Test
    fun aPasswordRefusalAsksForThePasswordOnlyForAPdfAndSaysWhenItWasWrong() {
        val manager = PoaUploadManager(ApplicationProvider.getApplicationContext())
        val body = """{"detail": "This PDF is encrypted."}"""
        // A PDF refused without a password asks for one and sets no failure. The same refusal
        // after a password was given marks that password as wrong. For a JPEG the refusal is a
        // plain failure and no password is asked for.
        manager.handleErrorResponse(400, body, "application/pdf", null)
        assertTrue(manager.needsPassword.value)
        assertFalse(manager.isIncorrectPassword.value)
        assertNull(manager.failure.value)
        manager.handleErrorResponse(400, body, "application/pdf", "secret")
        assertTrue(manager.isIncorrectPassword.value)
        val image = PoaUploadManager(ApplicationProvider.getApplicationContext())
        image.handleErrorResponse(400, body, "image/jpeg", null)
        assertFalse(image.needsPassword.value)
        assertNotNull(image.failure.value)
    }
}
