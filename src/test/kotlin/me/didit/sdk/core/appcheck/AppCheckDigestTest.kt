/*
 * Checks AppCheckDigest against a SHA-256 digest built by hand from newline-joined lines, and how
 * AppCheckFields turns into form parts. The local sha helper gives lowercase hex, the form in
 * which the digests are compared.
 */
package me.didit.sdk.core.appcheck

import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class AppCheckDigestTest {
    private fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }

    @Test
    fun digestHashesTheCanonicalLines() {
        // The lines are a version tag, the kind, the challenge, the token, then the hash of the
        // JSON payload.
        val expected = sha("didit-app-check/1\nliveness_handoff\nch\ntok\n" + sha("{}"))
        assertEquals(expected, AppCheckDigest.computeLivenessHandoff("ch", "tok", "{}"))
        val image = "img".toByteArray()
        // For ocr the image's hash follows the token, the two null arguments leave two empty
        // lines, and the last two arguments are written as text.
        val ocr = sha("didit-app-check/1\nocr\nch\ntok\n${sha("img")}\n\n\nupload\ntrue")
        assertEquals(ocr, AppCheckDigest.compute("ch", "tok", image, null, null, "upload", true))
        // Passing captureIntegrity changes the digest, so that value takes part in what is hashed.
        assertNotEquals(ocr, AppCheckDigest.compute("ch", "tok", image, null, null, "upload", true, captureIntegrity = "{}"))
    }

    @Test
    fun formPartsDropMissingValuesAndOmitAll() {
        // Null challenge and token are dropped and the remaining parts keep their order; omitted =
        // true gives no parts at all.
        assertEquals(
            listOf("app_check_platform" to "android", "app_check_app_id" to "app", "app_check_error" to "challenge_unavailable"),
            AppCheckFields(null, "app", null, AppCheckFields.ERROR_CHALLENGE_UNAVAILABLE).asFormParts(),
        )
        assertEquals(emptyList<Pair<String, String>>(), AppCheckFields("c", "app", "t", null, omitted = true).asFormParts())
    }
}
