package me.didit.sdk.features.kyb

import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextReplacement
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import me.didit.sdk.FlowDriver
import me.didit.sdk.TestBackend
import me.didit.stub.kybPartyVerified
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KybStepTest {
    private val backend = TestBackend.stub

    @get:Rule val rule = createEmptyComposeRule()
    private val flow = FlowDriver(rule)

    @After
    fun finish() = flow.finish()

    private fun company(country: String, name: String, number: String, officers: List<Map<String, Any?>> = emptyList()) =
        mapOf(
            "country_code" to country, "company_name" to name, "registration_number" to number,
            "incorporation_date" to "2015-03-02", "officers" to officers,
        )

    /** Directors and representatives may be named; a director verifies in their own session where [directorKyc]. */
    private fun roles(directorKyc: Boolean) = listOf(
        mapOf("role" to "ubo", "enabled" to false, "require_kyc" to false),
        mapOf("role" to "shareholder", "enabled" to false, "require_kyc" to false),
        mapOf("role" to "director", "enabled" to true, "require_kyc" to directorKyc),
        mapOf("role" to "legal_representative", "enabled" to true, "require_kyc" to false),
    )

    /** A real PNG, as the gallery would hand over. */
    private fun scan(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** Answers the SDK's gallery request with [bytes] as the picked file. */
    private fun pickFromGallery(bytes: ByteArray) {
        flow.answerPicker(Uri.parse("content://gallery/scan.png"), bytes)
    }

    @Test
    fun aCompanyIsFoundInItsStateRegistryConfirmedAndItsKeyPeopleSubmitted() {
        val director = mapOf("uuid" to "o1", "name" to "Jane Doe", "designation" to "Director", "role" to "director", "is_active" to true)
        val token = backend.addSession(listOf("KYB_REGISTRY", "KYB_DOCUMENTS", "KYB_KEY_PEOPLE", "AML"), sandbox = true, settings = mapOf(
            "kyb_required_document_groups" to listOf("LEGAL_PRESENCE"),
            // The expected details name a Delaware company, so the search runs in that state's registry.
            "kyb_expected_details" to mapOf("registry_country" to "US-DE", "company_name" to "Acme"),
            "kyb_registry" to listOf(
                company("US-DE", "Acme Holdings Inc", "1234567", listOf(director)),
                company("US-CA", "Acme West LLC", "C7654321"),
                company("GB", "Acme Ltd", "01234567"),
            ),
            "kyb_role_settings" to roles(directorKyc = false),
        ))
        flow.open(token)
        flow.click("Start without a scenario")
        flow.shows("Select your company")
        flow.click("Acme Holdings Inc")
        flow.click("Check company")
        flow.shows("Confirm your company")
        flow.click("Confirm company")
        // The one required group gets a scanned certificate, picked from the gallery.
        flow.click("Add")
        flow.click("Upload document")
        flow.click("Photo gallery")
        pickFromGallery(scan())
        flow.click("Confirm")
        // The registry's director is offered as the company's representative.
        flow.shows("Representatives")
        flow.shows("Jane Doe")
        // A secretary the user adds: the SDK offers that role whatever the role settings say.
        flow.click("+ Add representative")
        rule.onNode(hasSetTextAction() and hasContentDescription("Full name")).performTextReplacement("John Roe")
        flow.click("Secretary")
        flow.click("Save")
        flow.click("Continue")
        flow.shows("You're verified")
        assertEquals(4, backend.session(token)!!.done)
    }

    @Test
    fun anAsyncSearchTheCompanyScreeningAndAKeyPersonWhoMustVerifyFirst() {
        val director = mapOf("uuid" to "o1", "name" to "Jane Doe", "designation" to "Director", "role" to "director", "is_active" to true, "nationality" to "GB")
        val token = backend.addSession(listOf("KYB_REGISTRY", "KYB_COMPANY_AML", "KYB_KEY_PEOPLE", "AML"), sandbox = true, settings = mapOf(
            // The registry answers the search later, through its status.
            "kyb_search_async" to true,
            "kyb_expected_details" to mapOf("registry_country" to "GB", "company_name" to "Acme"),
            "kyb_registry" to listOf(company("GB", "Acme Ltd", "01234567", listOf(director))),
            "kyb_role_settings" to roles(directorKyc = true),
        ))
        flow.open(token)
        flow.click("Start without a scenario")
        flow.waitsFor("Acme Ltd")
        flow.click("Acme Ltd")
        flow.click("Check company")
        flow.click("Confirm company")
        flow.shows("Processing")
        // The screening passes; the director must then verify in a session of their own.
        flow.waitsFor("Jane Doe")
        // One who must verify needs an email, to be sent the link.
        flow.click("Jane Doe")
        rule.onNode(hasSetTextAction() and hasContentDescription("Email")).performTextReplacement("jane@acme.test")
        flow.click("Save")
        flow.click("Continue")
        flow.shows("Associated parties")
        assertEquals("Awaiting User", backend.session(token)!!.status)
        backend.kybPartyVerified(token, "Jane Doe")
        flow.waitsFor("You're verified")
        assertEquals(4, backend.session(token)!!.done)
    }

    @Test
    fun aSearchThatFindsNothingOffersTheManualEntry() {
        val token = backend.addSession(listOf("KYB_REGISTRY", "AML"), sandbox = true, settings = mapOf(
            "kyb_expected_details" to mapOf("registry_country" to "GB", "company_name" to "Acme West"),
            // The only Acme West is registered in California, not in the UK.
            "kyb_registry" to listOf(company("US-CA", "Acme West LLC", "C7654321")),
        ))
        flow.open(token)
        flow.click("Start without a scenario")
        flow.shows("No companies found")
        flow.click("Enter details manually")
        flow.shows("Acme West")
    }
}
