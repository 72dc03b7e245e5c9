/*
 * Checks country lookups, calling-code conversion and the phone helpers against fixed inputs, with
 * each assertion pinning one input to its expected output. One test switches the default locale to
 * Spanish, and resetLocale puts the device's locale back after every test so later tests are not
 * affected.
 */
package me.didit.sdk.models

import java.util.Locale
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.PhoneValidator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CountryTest {
    /**
     * Captured when the test instance is built, before any test changes the locale, so resetLocale
     * can restore it.
     */
    private val deviceLocale = Locale.getDefault()

    @After
    fun resetLocale() = Locale.setDefault(deviceLocale)

    @Test
    fun countriesResolveFromCodesAndNamesInTheSdkLanguage() {
        // with no configured language the SDK speaks the device's
        Locale.setDefault(Locale.forLanguageTag("es-ES"))
        // Lookup by alpha-2 code trims the input and ignores case: " es " resolves to the entry
        // whose code is ESP.
        assertEquals(Country("ESP", "ES"), Country.fromAlpha2(" es "))
        assertEquals("DEU", Country.from("deu")?.code)
        // Names match in the default locale's language (Alemania) and also in English, in any case
        // (germany).
        assertEquals("DE", Country.from("Alemania")?.alpha2Code)
        assertEquals("DE", Country.from("germany")?.alpha2Code)
        assertEquals("FR", Country.fromAny("FR")?.alpha2Code)
        assertNull(Country.from("Atlantis"))
        // Unknown codes such as XX are dropped, and ESP and ES give one entry. The result is not
        // in input order: DE comes before ES.
        assertEquals(listOf("DE", "ES"), Country.fromAllowedCodes(listOf("ESP", "XX", "DE", "ES")).map { it.alpha2Code })
        val all = Country.fromAllowedCodes(listOf("ES", "PE", "DE"))
        // search looks only within the list it is given, matching a lowercase name here and an
        // alpha-3 code on the next line.
        assertEquals(listOf("PE"), Country.search("peru", all).map { it.alpha2Code })
        assertEquals(listOf("ES"), Country.search("ESP", all).map { it.alpha2Code })
        assertEquals("Alemania", CountryUtils.getCountryName("DEU"))
        // An unknown code comes back unchanged rather than as null.
        assertEquals("XX", CountryUtils.getCountryName("XX"))
    }

    @Test
    fun callingCodesConvertBothWays() {
        assertEquals("44", CountryUtils.alpha2ToCallingCode("GB"))
        assertEquals("US", CountryUtils.callingCodeToAlpha2("1"))
        // A code with no single country gives null, and so does 044, which is not read as 44.
        assertNull(CountryUtils.callingCodeToAlpha2("800"))
        assertNull(CountryUtils.callingCodeToAlpha2("044"))
        // Calling code 1 is shared. The CA given here is kept, MX is passed over for US from the
        // allowed list (matched in any case), and an allowed list with no code-1 country gives
        // null.
        assertEquals("CA", PhoneValidator.prefilledCountry("1", null, "CA", null))
        assertEquals("US", PhoneValidator.prefilledCountry("1", "MX", null, listOf("us", "ca")))
        assertNull(PhoneValidator.prefilledCountry("1", null, null, listOf("ES")))
    }

    @Test
    fun phoneNumbersAreValidatedAndFormattedForTheApi() {
        // A UK number with a trunk zero and a space validates. formatForAPI drops both and
        // prefixes + and 44, and splitInternational splits the code off the front.
        assertTrue(PhoneValidator.validate("07911 123456", "44"))
        assertFalse(PhoneValidator.validate("12", "44"))
        assertEquals("+447911123456", PhoneValidator.formatForAPI("07911 123456", "44"))
        assertEquals("44" to "7911123456", PhoneValidator.splitInternational("447911123456"))
    }
}
