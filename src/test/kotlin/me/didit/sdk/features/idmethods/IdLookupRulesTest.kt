/*
 * Checks the ID-lookup field validators and each country's personal-code rule directly, with no
 * screen. The first test feeds values that each get one check further, which pins the order in
 * which a format's rules run; the second normalizes a typed code before its country's rule judges
 * it.
 */
package me.didit.sdk.features.idmethods

import me.didit.sdk.models.session.LookupFieldFormat
import me.didit.sdk.models.session.LookupRequestField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class IdLookupRulesTest {
    /**
     * Builds a field keyed "code" with the given format and options; it is required unless the
     * test says otherwise.
     */
    private fun field(format: LookupFieldFormat?, required: Boolean = true, options: List<String> = emptyList()) =
        LookupRequestField("code", "Code", required, format, null, options, null)

    /**
     * Gives null when the value passes, else the key of the error that validate reports.
     */
    private fun key(field: LookupRequestField, value: String) = IdLookupValidators.validate(field, value)?.key

    @Test
    fun eachFieldIsCheckedByItsFormatInOrder() {
        val code = field(LookupFieldFormat(digitsOnly = true, minLen = 16, maxLen = 16, checksum = "luhn"))
        assertEquals(FieldValidationErrorKey.REQUIRED, key(code, "  "))
        assertEquals(FieldValidationErrorKey.DIGITS_ONLY, key(code, "4111-1111"))
        assertEquals(FieldValidationErrorKey.EXACT_LENGTH_DIGITS, key(code, "411111111111"))
        // With 16 digits only the Luhn check is left to fail. For 4111111111111111 the doubled 4
        // gives 8, seven doubled 1s give 14 and eight plain 1s give 8, so the sum is 30, a
        // multiple of 10. A final 2 makes the sum 31.
        assertEquals(FieldValidationErrorKey.CHECKSUM, key(code, "4111111111111112"))
        assertNull(key(code, "4111111111111111"))
        val ranged = field(LookupFieldFormat(minLen = 2, maxLen = 4, regex = "[A-Z]+\\d", uppercase = true))
        assertEquals(FieldValidationErrorKey.MAX_LENGTH, key(ranged, "abcde"))
        // "ab" is within 2 to 4 characters but has no digit for the regex; "ab1" passes because
        // lowercase input is accepted under an uppercase format.
        assertEquals(FieldValidationErrorKey.INVALID_FORMAT, key(ranged, "ab"))
        assertNull(key(ranged, "ab1"))
        assertNull(key(field(LookupFieldFormat(digitsOnly = true), required = false), ""))
        assertEquals(FieldValidationErrorKey.INVALID_OPTION, key(field(null, options = listOf("M", "F")), "X"))
    }

    @Test
    fun personalCodesFollowTheirCountrysRule() {
        // The country lookup ignores case, and a country with no rule gives null.
        val lva = PersonalCodeRule.of("lva")!!
        assertTrue(lva.accepts(PersonalCodeRule.normalize("123456-12345", "LVA")))
        val est = PersonalCodeRule.of("EST")!!
        assertTrue(est.accepts(PersonalCodeRule.normalize("3850 1010.00-0", "EST")))
        assertFalse(est.accepts(PersonalCodeRule.normalize("38501010000X", "EST")))
        assertNull(PersonalCodeRule.of("ESP"))
    }
}
