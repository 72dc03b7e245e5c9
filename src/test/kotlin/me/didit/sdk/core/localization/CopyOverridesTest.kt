/*
 * Checks how CopyOverrides turns per-language overrides keyed by dotted names into Android string
 * identifiers, how CopyOverrideResources serves them, and how SupportedLanguage picks a language.
 * Resolution depends on the session's feature list: frontFacingSteps fixes which steps count for
 * {stepIndex} and {stepTotal}. apply sets overrides for the whole process, so each test clears
 * them afterwards, and the locale test restores the default locale it changes.
 */
package me.didit.sdk.core.localization

import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.models.session.SessionCurrentStep
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CopyOverridesTest {
    /**
     * Feature codes as a session lists them, with an unknown code twice and a closing FINISHED.
     */
    private val features = listOf("OCR", "FACE", "LIVENESS", "AML", "QUESTIONNAIRE", "NEW_STEP", "NEW_STEP", "FINISHED")

    @After
    fun clear() = CopyOverrides.clear()

    @Test
    fun frontFacingStepsCollapseFaceStepsAndSkipBackendOnes() {
        // FACE and LIVENESS collapse into one FACE step, AML is dropped, both NEW_STEP entries
        // become one UNKNOWN, and FINISHED is absent.
        assertEquals(
            listOf(SessionCurrentStep.OCR, SessionCurrentStep.FACE, SessionCurrentStep.QUESTIONNAIRE, SessionCurrentStep.UNKNOWN),
            CopyOverrides.frontFacingSteps(features),
        )
    }

    @Test
    fun resolvesKeysForTheLanguageWithPlaceholders() {
        val overrides = mapOf(
            "es" to mapOf(
                "selfie.intro.title" to "{stepIndex} de {stepTotal}: {appName}",
                "common.takePhoto" to "Foto",
                "document.select.cta" to "Escanear",
                "welcome.title" to "Hola",
                "done.cta" to "{stepIndex}",
                "no.such.key" to "x",
            ),
            "en" to mapOf("welcome.title" to "Hello"),
        )
        // A blank app name of two spaces is treated as missing and replaced by the default name.
        val resolved = CopyOverrides.resolve(overrides, SupportedLanguage.SPANISH, "  ", features)
        // The face step is second of the four front-facing steps, giving 2 and 4.
        assertEquals("2 de 4: Didit", resolved["didit_face_intro_title"])
        // the specific key wins over the common one for the identifier both target
        assertEquals("Escanear", resolved["didit_document_take_photo_front"])
        assertEquals("Foto", resolved["didit_doc_choice_take"])
        assertEquals("Hola", resolved["didit_start_title"])
        // a step index with no owner keeps the bundled default
        assertEquals(null, resolved["didit_done_continue"])
        // No German overrides gives an empty map; English entries are not used as a fallback.
        assertEquals(emptyMap<String, String>(), CopyOverrides.resolve(overrides, SupportedLanguage.GERMAN, null, features))
        // With an empty feature list this override resolves to nothing.
        assertEquals(emptyMap<String, String>(), CopyOverrides.resolve(mapOf("es" to mapOf("welcome.subtitle" to "{stepTotal}")), SupportedLanguage.SPANISH, null, emptyList()))
    }

    @Test
    fun resourcesServeActiveOverridesAndFallBack() {
        // The wrapped context answers getString from the active overrides before the bundled
        // strings.
        val context = CopyOverrideResources.wrap(ApplicationProvider.getApplicationContext())
        CopyOverrides.apply(
            mapOf("en" to mapOf("document.capture.uploadPhotoDescription" to "Up to %1\$d MB, any format")),
            SupportedLanguage.ENGLISH, null, listOf("OCR"),
        )
        // The override keeps its %1$d argument and is formatted with 10 like a bundled string.
        assertEquals("Up to 10 MB, any format", context.getString(R.string.didit_doc_choice_upload_detail, 10))
        // A string without an override still comes from the bundled resources.
        assertEquals("Invalid document", context.getString(R.string.didit_error_invalid_document))
        CopyOverrides.clear()
        // After clear, the same wrapped context serves the bundled default again.
        assertEquals("JPG, PNG or PDF, up to 10 MB", context.getString(R.string.didit_doc_choice_upload_detail, 10))
    }

    @Test
    fun deviceLocaleFallsBackToItsBaseLanguageThenEnglish() {
        // Locale.setDefault affects the whole process, so the saved value is put back in finally.
        val saved = Locale.getDefault()
        try {
            Locale.setDefault(Locale.forLanguageTag("es-MX"))
            assertEquals(SupportedLanguage.SPANISH, SupportedLanguage.fromDeviceLocale())
            Locale.setDefault(Locale.forLanguageTag("sw-KE"))
            // A language with no supported match falls back to English.
            assertEquals(SupportedLanguage.ENGLISH, SupportedLanguage.fromDeviceLocale())
        } finally {
            Locale.setDefault(saved)
        }
        // fromCode trims and ignores case but does not accept an underscore region tag.
        assertEquals(SupportedLanguage.PORTUGUESE, SupportedLanguage.fromCode(" PT "))
        assertEquals(null, SupportedLanguage.fromCode("pt_BR"))
    }
}
