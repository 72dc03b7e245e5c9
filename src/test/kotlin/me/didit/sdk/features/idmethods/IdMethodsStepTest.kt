/*
 * Drives the ID-method choices of a verification flow end to end against the stub backend: an
 * ID-number lookup with and without a selfie, web, in-app and platform wallets, and a ConnectID
 * bank picked from a directory. Each test builds a session that offers one method for one country,
 * walks the screens by their visible text through FlowDriver, and has the stub answer the lookup
 * or wallet verification. Assertions end on the step the backend reports: FINISHED after a
 * success, OCR once the user falls back to the document.
 */
package me.didit.sdk.features.idmethods

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import me.didit.sdk.FlowDriver
import me.didit.sdk.TestBackend
import me.didit.stub.connectIdParticipants
import me.didit.stub.walletAnswer
import me.didit.stub.walletIds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCredentials::class], instrumentedPackages = ["androidx.credentials"])
class IdMethodsStepTest {
    private val backend = TestBackend.stub

    @get:Rule val rule = createEmptyComposeRule()
    private val flow = FlowDriver(rule)

    /**
     * DigitalCredentials and StandInCredentials keep their switches in static fields that outlive
     * a test, so they are put back before the flow closes; the next test then starts with no
     * availability override, no held claims and no cancel.
     */
    @After
    fun finish() {
        DigitalCredentials.availabilityOverride = null
        StandInCredentials.held = emptyMap()
        StandInCredentials.cancel = false
        flow.finish()
    }

    /** Types [values] into the screen's text fields, in order. */
    private fun type(vararg values: String) {
        // The value at index i replaces the text of the i-th node that accepts text, so values
        // must follow the screen's field order.
        values.forEachIndexed { i, v -> rule.onAllNodes(hasSetTextAction())[i].performTextReplacement(v) }
        rule.waitForIdle()
    }

    /**
     * Every session has the OCR, OCR_BACK and AML steps and allows the country's ID card. Its
     * single lookup record is for EST, national ID 38501010002 and last name TAMM, so only that
     * pair can match.
     */
    private fun session(methods: Map<String, Any?>, country: String = "EST") = backend.addSession(
        listOf("OCR", "OCR_BACK", "AML"), sandbox = true, settings = mapOf(
            "documents_allowed" to mapOf(country to mapOf("ID" to mapOf("enabled" to true))),
            "id_verification_methods" to mapOf(country to methods),
            "id_lookup_records" to listOf(mapOf("country" to "EST", "fields" to mapOf("national_id" to "38501010002", "last_name" to "TAMM"))),
        ),
    )

    /**
     * Gives two attempts with a fallback to the document. The national ID must be exactly 11
     * digits and the last name uses an uppercase format.
     */
    private fun lookup(selfie: Boolean) = mapOf("id_lookup" to mapOf(
        "enabled" to true, "needs_selfie" to selfie, "max_attempts" to 2, "fallback_to_document" to true,
        "request_fields" to listOf(
            mapOf("key" to "national_id", "required" to true, "format" to mapOf("digits_only" to true, "min_len" to 11, "max_len" to 11)),
            mapOf("key" to "last_name", "required" to true, "format" to mapOf("uppercase" to true)),
        ),
    ))

    private fun openLookup(token: String) {
        flow.open(token)
        flow.click("Start without a scenario")
        flow.waitsFor("Choose your ID")
        // The method row is matched on part of its text and clicked through its semantics action.
        rule.onNodeWithText("Enter your ID number", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        flow.waitsFor("Verify with your ID number")
    }

    @Test
    fun anIdLookupWithASelfieVerifiesTheUserAndTheFlowMovesOn() {
        val token = session(lookup(selfie = true))
        openLookup(token)
        // Lowercase "tamm" still matches the record's TAMM under the uppercase format.
        type("38501010002", "tamm")
        flow.click("Continue")
        flow.waitsFor("Next, take a selfie")
        flow.click("Continue")
        flow.waitsFor("Take a selfie")
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        flow.click("Take selfie")
        // The system camera answers with its preview photo.
        flow.scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            // The selfie must be requested as an image-capture intent. It is answered with a 480
            // by 640 bitmap in the "data" extra, where that intent returns its preview photo.
            val request = shadow.nextStartedActivityForResult
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
            val photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        }
        flow.waitsFor("You're verified")
        // The backend reaches FINISHED, so the lookup and selfie left no document step for the
        // user.
        assertEquals("FINISHED", backend.session(token)!!.currentStep)
    }

    @Test
    fun aFailedLookupOffersTryAgainUntilTheTriesRunOutThenTheDocument() {
        // Neither typed ID matches the record's 38501010002, and with max_attempts 2 the first
        // miss still leaves one try.
        val token = session(lookup(selfie = false))
        openLookup(token)
        type("38501010003", "Tamm")
        flow.click("Continue")
        flow.waitsFor("We couldn't verify your details")
        flow.click("Try again")
        flow.waitsFor("Verify with your ID number")
        // The second miss uses the last try: only the document is left.
        type("38501010004", "Tamm")
        flow.click("Continue")
        flow.waitsFor("We couldn't verify your details")
        rule.onAllNodesWithText("Try again").assertCountEquals(0)
        flow.click("Scan a document instead")
        flow.waitsFor("Get ready to scan your document")
        // Falling back puts the backend at the first document step.
        assertEquals("OCR", backend.session(token)!!.currentStep)
    }

    /**
     * Builds the wallet method with one provider. Its fallback_to_document is what lets a failed
     * or cancelled sign-in end at the OCR step in these tests.
     */
    private fun wallet(id: String, name: String, interaction: String = "web") = mapOf("wallet" to mapOf(
        "enabled" to true, "fallback_to_document" to true,
        "providers" to listOf(mapOf("id" to id, "name" to name, "interaction" to interaction)),
    ))

    /** Opens the session and picks the wallet offered as [choice]; returns the wallet verification it started. */
    private fun startWallet(token: String, choice: String): String {
        flow.open(token)
        flow.click("Start without a scenario")
        flow.waitsFor(choice)
        // The row shows the wallet's own mark, not the Bank iD CZ pill.
        rule.onAllNodesWithContentDescription("Open ${choice.removePrefix("Use ")}").assertCountEquals(0)
        // The count taken before the tap lets the wait tell the verification this tap starts from
        // any started earlier on the backend; the newest id is returned.
        val before = backend.walletIds.size
        flow.click(choice)
        flow.until { backend.walletIds.size > before }
        return backend.walletIds.last()
    }

    @Test
    fun aWebWalletSignInIsConfirmedAndTheFlowMovesOn() {
        // The session is for BEL, and its provider uses the "web" interaction.
        val token = session(wallet("itsme", "itsme"), country = "BEL")
        val id = startWallet(token, "Use itsme")
        flow.waitsFor("Open itsme")
        flow.click("Open itsme")
        flow.waitsFor("Waiting for itsme")
        // The stub marks that wallet verification verified, as the provider would after the user
        // signs in.
        backend.walletAnswer(id, "verified")
        flow.waitsFor("You're verified")
        assertEquals("FINISHED", backend.session(token)!!.currentStep)
    }

    @Test
    fun anInAppWalletThatTimesOutOrIsCancelledOffersTryAgain() {
        // No country is given, so the session is for EST.
        val token = session(wallet("smart_id", "Smart-ID", interaction = "in_app"))
        val first = startWallet(token, "Use Smart-ID")
        flow.waitsFor("Sign in with Smart-ID")
        // The personal code is sent as the wallet takes it, without the spaces typed.
        type("385 0101 0002")
        flow.click("Continue")
        flow.waitsFor("Confirm in Smart-ID")
        // A timeout answer leads to the expired screen. Try again then starts a new wallet
        // verification, which shows up as a new last id.
        backend.walletAnswer(first, "timeout")
        flow.waitsFor("The request expired")
        flow.click("Try again")
        flow.until { backend.walletIds.last() != first }
        // The code typed before is kept for the new sign-in.
        flow.waitsFor("Sign in with Smart-ID")
        flow.click("Continue")
        flow.waitsFor("Confirm in Smart-ID")
        // A user cancelling the confirmation gets the cancelled screen, and the session moves on
        // to its document step.
        flow.click("Cancel")
        flow.waitsFor("The sign-in with Smart-ID was cancelled")
        assertEquals("OCR", backend.session(token)!!.currentStep)
    }

    @Test
    fun thePlatformWalletSharesTheUsersIdOrTheUserCancelsIt() {
        // The device can carry the request (it has Play services) and the user's wallet holds an ID.
        DigitalCredentials.availabilityOverride = true
        StandInCredentials.held = mapOf("given_name" to "Mari", "family_name" to "Tamm", "birth_date" to "1985-01-01")
        // The provider id and interaction are taken from DigitalCredentials, so the flow offers
        // this row as "Digital ID on this phone".
        val methods = wallet(DigitalCredentials.WALLET_ID, "Google Wallet", interaction = DigitalCredentials.INTERACTION)
        // Each call makes a fresh session and walks it to the wallet's open button, so the sharing
        // run and the cancelled run go through the same steps.
        fun openWallet() = session(methods).also {
            startWallet(it, "Digital ID on this phone")
            flow.waitsFor("Open Google Wallet")
            flow.click("Open Google Wallet")
        }
        val token = openWallet()
        flow.waitsFor("You're verified")
        assertEquals("FINISHED", backend.session(token)!!.currentStep)
        // The first flow is closed before the second session is opened.
        flow.finish()

        // With cancel set, StandInCredentials reports a cancellation instead of sharing claims,
        // and the session falls back to OCR.
        StandInCredentials.cancel = true
        val cancelled = openWallet()
        flow.waitsFor("Google Wallet couldn't share your ID")
        assertEquals("OCR", backend.session(cancelled)!!.currentStep)
    }

    /** A bank of ConnectID's directory, certified for names and birth dates; [redirect] adds its FAPI2 redirect. */
    private fun bank(id: String, name: String, redirect: Boolean) = mapOf(
        "AuthorisationServerId" to id, "CustomerFriendlyName" to name,
        "AuthorisationServerCertifications" to listOfNotNull(
            certification("ConnectID Claims", "name"), certification("ConnectID Claims", "birthdate"),
            certification("Redirect", "FAPI2 Adv. OP w/Private Key, PAR").takeIf { redirect },
        ),
    )

    /**
     * Each certification is marked Certified; only its type and variant differ.
     */
    private fun certification(type: String, variant: String) = mapOf(
        "Status" to "Certified", "ProfileType" to type, "ProfileVariant" to variant,
        "CertificationStartDate" to "01/01/2020", "CertificationExpirationDate" to "31/12/2099",
    )

    @Test
    fun aConnectIdBankIsPickedFromTheDirectoryAndTheUserComesBackVerified() {
        // Both banks are certified for name and birth-date claims, and only Harbour Bank has the
        // redirect certification.
        backend.connectIdParticipants = listOf(mapOf("AuthorisationServers" to listOf(
            bank("as-harbour", "Harbour Bank", redirect = true), bank("as-lagoon", "Lagoon Bank", redirect = false),
        )))
        val token = session(wallet("connectid", "ConnectID"), country = "AUS")
        flow.open(token)
        flow.click("Start without a scenario")
        flow.waitsFor("Use ConnectID")
        flow.click("Use ConnectID")
        flow.waitsFor("Verify with your bank")
        flow.click("Continue with ConnectID")
        flow.waitsFor("Harbour Bank")
        // A bank without the redirect certification is not offered.
        rule.onAllNodesWithText("Lagoon Bank").assertCountEquals(0)
        flow.click("Harbour Bank")
        // Waits for the stub to record the ConnectID verification the bank pick starts.
        flow.until { backend.walletIds.isNotEmpty() }
        // The bank opens in the browser; the user signs in there and comes back.
        flow.until { shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity?.action == Intent.ACTION_VIEW }
        flow.waitsFor("Checking with Harbour Bank")
        // The newest wallet id belongs to the bank sign-in; the stub answers it as verified.
        backend.walletAnswer(backend.walletIds.last(), "verified")
        flow.waitsFor("You're verified")
        // Unlike the other success paths, this one waits for FINISHED after Continue instead of
        // checking it at the verified screen.
        flow.click("Continue")
        flow.until { backend.session(token)!!.currentStep == "FINISHED" }
    }
}
