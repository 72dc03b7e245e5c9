/*
 * Unit checks of the KYB rules behind the company and key-person forms: the country code used for
 * a registry search, the company and key-person validators, which document groups count as done,
 * and how a declined registry match is passed over. The validators return their errors keyed by
 * form field, so the tests compare sets of field names rather than messages.
 */
package me.didit.sdk.features.kyb

import androidx.test.core.app.ApplicationProvider
import me.didit.sdk.features.kyb.components.CompanyFormState
import me.didit.sdk.features.kyb.components.validateCompanyData
import me.didit.sdk.features.kyb.components.validateKeyPerson
import me.didit.sdk.models.kyb.KybCompanySearchResult
import me.didit.sdk.models.kyb.KybDocumentGroupStatus
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KybRulesTest {
    @Test
    fun searchCodesJoinAUsStateToTheCountryAndSplitBack() {
        // Country and state are trimmed and uppercased, then joined with a dash.
        assertEquals("US-CA", buildSearchCountryCode("us", " ca "))
        // A state only counts for the US; a blank one leaves the country alone.
        assertEquals("GB", buildSearchCountryCode("GB", "CA"))
        assertEquals("US", buildSearchCountryCode("US", " "))
        // Splitting uppercases too. With no dash the state is empty, and null gives two empty
        // strings.
        assertEquals("US" to "CA", splitSearchCountryCode("us-ca"))
        assertEquals("GB" to "", splitSearchCountryCode("GB"))
        assertEquals("" to "", splitSearchCountryCode(null))
    }

    @Test
    fun aCompanyEnteredByHandNeedsItsNameCountryAndAUsState() {
        // The three messages only fill the error values; the tests look at which fields failed,
        // not the text.
        val errors = { form: CompanyFormState -> validateCompanyData(form, { "required" }, "invalid email", "invalid amount").keys }
        val form = CompanyFormState(companyName = "Acme Ltd", countryCode = "GB", incorporationDate = "2015-03-02")
        assertEquals(emptySet<String>(), errors(form))
        // A blank name and an empty country each fail on their own.
        assertEquals(setOf("companyName", "countryCode"), errors(form.copy(companyName = " ", countryCode = "")))
        // Only a US company must name its state.
        assertEquals(setOf("region"), errors(form.copy(countryCode = "US")))
        // Any non-blank region meets the US rule here.
        assertEquals(emptySet<String>(), errors(form.copy(countryCode = "US", region = "DE")))
        // An address with nothing after the @ fails the email check.
        assertEquals(setOf("email"), errors(form.copy(email = "acme@")))
        // A capital amount the payload can't carry as a number is refused, not dropped.
        assertEquals(setOf("registeredCapitalAmount"), errors(form.copy(registeredCapitalAmount = "1,000")))
        // A dot as the decimal separator is accepted.
        assertEquals(emptySet<String>(), errors(form.copy(registeredCapitalAmount = "1000.50")))
    }

    @Test
    fun aDocumentGroupCountsOnlyOnceADocumentInItIsApproved() {
        val counts = mapOf(
            "REGISTRATION" to KybDocumentGroupStatus(total = 1, approved = 1, pending = 0, other = 0),
            "OWNERSHIP" to KybDocumentGroupStatus(total = 1, approved = 0, pending = 1, other = 0),
        )
        // REGISTRATION has an approved document and counts as done. ADDRESS has no counts at all
        // and is left out.
        val done = counts.satisfiedDocumentGroups(listOf("REGISTRATION", "OWNERSHIP", "ADDRESS"))
        assertTrue("REGISTRATION" in done)
        assertTrue("ADDRESS" !in done)
        // With no counts, no group is satisfied.
        assertEquals(emptySet<String>(), null.satisfiedDocumentGroups(listOf("REGISTRATION")))
    }

    @Test
    fun aKeyPersonNeedsAnEnabledRoleAndAValidOwnership() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val settings = listOf(KybRoleSettingRaw(role = "ubo", enabled = true, requireKyc = false))
        val person = KybKeyPersonInput(entityType = "person", fullName = "Jane Doe", roles = listOf("ubo"), ownership = 30.0, nationality = "USA")
        // A person with 30% ownership in the one enabled role passes even when ownership is
        // required.
        assertEquals(emptyMap<String, String>(), validateKeyPerson(context, person, settings, true, emptyList()))
        val errors = { p: KybKeyPersonInput, required: Boolean -> validateKeyPerson(context, p, settings, required, emptyList()).keys }
        // 130% fails whether or not ownership is required; a missing ownership fails only when the
        // fourth argument is true.
        assertTrue("ownership" in errors(person.copy(ownership = 130.0), false))
        assertTrue("ownership" in errors(person.copy(ownership = null), true))
        assertTrue("ownership" !in errors(person.copy(ownership = null), false))
        // A person with neither roles nor a role gets at least one error.
        assertTrue(errors(person.copy(roles = emptyList(), role = null), false).isNotEmpty())
    }

    @Test
    fun aDeclinedRegistryMatchLeavesAnotherMatchOnOffer() {
        val declined = KybCompanySearchResult("a", "Acme Trading", "RO12345")
        val other = KybCompanySearchResult("b", "Acme Trading", "RO12345")
        // Both results share the name and registration number, so declining "a" leaves "b" as the
        // candidate.
        val match = KybManualEntryMatch().decline("a").offer("Acme Trading", "RO12345", listOf(declined, other))
        assertEquals("b", match.candidate?.kybResponseId)
    }
}
