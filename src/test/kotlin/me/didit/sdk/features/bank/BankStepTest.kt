/*
 * Drives the bank verification step end to end under Robolectric against the shared stub backend.
 * Each test opens a sandbox session whose settings list two banks: one signs in by credentials
 * inside the app, the other by a redirect through a browser. FlowDriver walks the screens, while
 * local helpers type into fields, search for and pick a bank, catch the activity the SDK starts
 * for a result, and play the user's part at the bank's page over HTTP. Stub helpers read the
 * deposit amounts and expire connections, so tests can reach wrong answers, right answers and
 * timeouts.
 */
package me.didit.sdk.features.bank

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.browser.customtabs.CustomTabsService
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import me.didit.sdk.FlowDriver
import me.didit.sdk.TestBackend
import me.didit.sdk.core.network.ApiConfig
import me.didit.stub.bankDeposits
import me.didit.stub.expireBankConnections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BankStepTest {
    /**
     * Reading TestBackend.stub starts the shared server on first use and points the SDK at it
     * before any test opens a session.
     */
    private val backend = TestBackend.stub

    /**
     * The rule launches no activity itself; FlowDriver opens the flow and finds screens through
     * it.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val flow = FlowDriver(rule)

    /**
     * Ends the flow the test opened, so the next test starts from nothing.
     */
    @After
    fun finish() = flow.finish()

    /** The banks the session's aggregator reaches; the session verified "Ana María García" before. */
    private val banks = mapOf(
        "reference_name" to "Ana María García",
        "fallbacks" to listOf("microdeposits", "statement"),
        "banks" to listOf(
            mapOf(
                "id" to "sol", "name" to "Banco del Sol", "country" to "ES", "login" to "credentials",
                "username" to "ana", "password" to "sol-2024",
                "accounts" to listOf(
                    mapOf("id" to "sol-1", "name" to "Savings", "number" to "ES7921000813610123456789", "holder" to "Pablo Ruiz"),
                    mapOf("id" to "sol-2", "name" to "Everyday", "number" to "ES9121000418450200051332", "holder" to "Ana Garcia"),
                ),
            ),
            mapOf(
                "id" to "mar", "name" to "Caja Mar", "country" to "ES", "login" to "redirect",
                "username" to "ana.garcia", "password" to "mar-77",
                "accounts" to listOf(mapOf("id" to "mar-1", "name" to "Nómina", "number" to "ES6000491500051234567892", "holder" to "Ana María García")),
            ),
        ),
    )

    private fun open(): String {
        // The session runs BANK_VERIFICATION then AML in sandbox, with the banks above as its
        // settings; the token is returned so tests can query the backend.
        val token = backend.addSession(listOf("BANK_VERIFICATION", "AML"), sandbox = true, settings = mapOf("bank_verification" to banks))
        flow.open(token)
        // Sandbox sessions first offer scenarios, and this choice skips them to reach the step's
        // intro.
        flow.click("Start without a scenario")
        flow.shows("Verify your bank account")
        return token
    }

    /** Types into the [index]th text field on screen. */
    private fun type(index: Int, text: String) {
        // Nodes that accept text are counted in tree order, so 0 and 1 are the first two fields on
        // screen.
        rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
        // Waits for recomposition, so the next action sees the new text.
        rule.waitForIdle()
    }

    /** From the intro: searches [query] and picks [bank] from what the search found. */
    private fun searchAndPick(query: String, bank: String) {
        type(0, query)
        // The picker waits for typing to pause before it searches.
        rule.mainClock.advanceTimeBy(BankApi.SEARCH_DEBOUNCE_MS)
        flow.shows("1 BANK")
        // The other bank must not be shown, so the search really filtered the list.
        rule.onAllNodesWithText(if (bank == "Caja Mar") "Banco del Sol" else "Caja Mar").assertCountEquals(0)
        flow.click(bank)
        flow.shows("Continue to $bank")
    }

    /**
     * Signs in to the credentials bank with the username from the settings; only the password
     * varies between tests.
     */
    private fun signIn(password: String) {
        flow.click("Continue to Banco del Sol")
        flow.shows("Sign in to Banco del Sol")
        type(0, "ana")
        type(1, password)
        flow.click("Sign in")
    }

    /** The activity the SDK launched for a result (browser or file picker), once it has. */
    private fun launched(): Pair<Activity, Intent> {
        var started: Pair<Activity, Intent>? = null
        // Polls until the SDK has started an activity for a result and keeps the first one seen.
        flow.until {
            flow.scenario!!.onActivity { a -> shadowOf(a).nextStartedActivityForResult?.let { started = a to it.intent } }
            started != null
        }
        return started!!
    }

    /** A device whose browser offers Custom Tabs, so the SDK can open the bank's page. */
    private fun installBrowser() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val tabs = ComponentName("org.example.browser", "org.example.browser.TabsService")
        // Registers a service for the Custom Tabs connection action, so the SDK finds a browser to
        // open the bank's page in.
        shadowOf(app.packageManager).addServiceIfNotPresent(tabs)
        shadowOf(app.packageManager).addIntentFilterForService(tabs, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
    }

    /** Plays the user at the bank's page: posts [form] and returns where the page sends the browser. */
    private fun atBank(url: String, form: String): String? {
        val page = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 and its Location header can be read.
        page.instanceFollowRedirects = false
        page.requestMethod = "POST"
        page.doOutput = true
        page.outputStream.use { it.write(form.toByteArray()) }
        // The bank's page answers a valid sign-in with a redirect.
        assertEquals(302, page.responseCode)
        return page.getHeaderField("Location")
    }

    @Test
    fun aBankFoundBySearchConnectsByCredentialsAndTheHolderIsConfirmed() {
        val token = open()
        flow.click("Continue")
        flow.shows("Choose your bank")
        searchAndPick("sol", "Banco del Sol")
        signIn("sol-2024")
        flow.shows("Choose an account")
        flow.click("Everyday")
        flow.click("Continue")
        // "Ana Garcia" holds the account: close to the session's name, so the user confirms it.
        flow.shows("Is this you?")
        flow.click("Yes, it's me")
        flow.shows("Account verified")
        flow.click("Continue")
        flow.shows("You're verified")
        // The backend, not only the screen, must record the session as finished.
        assertEquals("FINISHED", backend.session(token)!!.currentStep)
    }

    @Test
    fun aBankConnectsByRedirectAndReturnsToTheApp() {
        installBrowser()
        open()
        flow.click("Continue")
        searchAndPick("caja", "Caja Mar")
        flow.click("Continue to Caja Mar")
        flow.shows("Checking your account")
        val (activity, browser) = launched()
        val back = atBank(browser.dataString!!, "username=ana.garcia&password=mar-77")
        // The bank sends the browser to the SDK's result page under ApiConfig.webUrl.
        assertTrue(back!!, back.startsWith("${ApiConfig.webUrl}/sdk-result?"))
        // The user closes the browser tab and is back in the app.
        flow.scenario!!.onActivity { shadowOf(activity).receiveResult(browser, Activity.RESULT_CANCELED, null) }
        // Although the tab was closed without a result, the app checks the status and finds the
        // connection made at the bank.
        flow.shows("Choose an account")
        flow.click("Continue")
        flow.shows("Account verified")
        flow.click("Continue")
        flow.shows("You're verified")
    }

    @Test
    fun wrongCredentialsAreRefusedThenTheRightOnesGetIn() {
        open()
        flow.click("Continue")
        searchAndPick("sol", "Banco del Sol")
        // A password that does not match the bank's settings.
        signIn("sol-2023")
        flow.shows("Banco del Sol refused the login")
        flow.click("Try again")
        signIn("sol-2024")
        flow.shows("Choose an account")
    }

    @Test
    fun depositAmountsAreCheckedWrongThenRight() {
        val token = open()
        flow.click("Other ways to verify")
        flow.click("Small deposits")
        type(0, "ES60 0049 1500 0512 3456 7892")
        flow.click("Send deposits")
        flow.shows("Enter the amounts")
        // Reads the two amounts the stub sent, so the test can enter one wrong and then both
        // right.
        val (first, second) = backend.bankDeposits(token)
        // Chooses an amount that surely differs from the first: 0.98 when the first is 0.99, else
        // 0.99.
        val wrong = if (first == "0.99") "0.98" else "0.99"
        type(0, wrong)
        type(1, second)
        flow.click("Confirm amounts")
        flow.shows("The amounts don't match. Check them and try again.")
        // One wrong try leaves two attempts.
        flow.shows("Attempts left: 2")
        // Only the first field needs fixing; the second already holds the right amount.
        type(0, first)
        flow.click("Confirm amounts")
        flow.shows("Account verified")
        flow.click("Continue")
        flow.shows("You're verified")
    }

    @Test
    fun aStatementIsUploadedAndTheFlowMovesOn() {
        val token = open()
        val statement = "%PDF-1.4 statement".toByteArray()
        // The URI's authority is the provider registered below, so asking for its type reports a
        // PDF.
        val picked = Uri.parse("content://org.example.files/statement.pdf")
        Robolectric.setupContentProvider(StatementFiles::class.java, "org.example.files")
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The resolver serves these bytes when the SDK opens the picked URI.
        shadowOf(app.contentResolver).registerInputStream(picked, statement.inputStream())
        flow.click("Other ways to verify")
        flow.click("Bank statement")
        flow.click("Choose from device")
        val (activity, picker) = launched()
        flow.scenario!!.onActivity {
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked))
        }
        // The picked file is read before it can be sent: Continue is enabled only then.
        flow.click("Continue")
        flow.shows("You're verified")
        // The uploaded document must hold exactly the picked bytes.
        assertEquals(String(statement), String(backend.session(token)!!.documents.getValue("bank_statement")))
    }

    @Test
    fun aCancelledSignInLetsTheUserChooseAnotherBank() {
        open()
        flow.click("Continue")
        searchAndPick("sol", "Banco del Sol")
        flow.click("Continue to Banco del Sol")
        flow.shows("Sign in to Banco del Sol")
        // Cancelling the sign-in leads to a screen that offers another bank.
        flow.click("Cancel")
        flow.shows("Connection cancelled")
        flow.click("Choose another bank")
        searchAndPick("mar", "Caja Mar")
    }

    @Test
    fun aConnectionLeftAtTheBankTimesOutWhileTheAppChecks() {
        installBrowser()
        val token = open()
        flow.click("Continue")
        searchAndPick("caja", "Caja Mar")
        flow.click("Continue to Caja Mar")
        // Waits only until the browser is launched; the bank's page is never visited, so the
        // connection stays pending.
        launched()
        // Each return to the app checks the status again: first still pending, then timed out.
        resume()
        flow.shows("Checking your account")
        // Marks the session's bank connections as expired, so the next status check reports a
        // timeout.
        backend.expireBankConnections(token)
        resume()
        flow.shows("Connection timed out")
    }

    /**
     * Moves the activity through STARTED back to RESUMED, as a return from the browser does, which
     * triggers a status check.
     */
    private fun resume() {
        flow.scenario!!.moveToState(Lifecycle.State.STARTED)
        flow.scenario!!.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
    }
}

/** The device's documents side: it tells the type of the file the user picks. */
class StatementFiles : ContentProvider() {
    /**
     * Only getType matters to the SDK here; the other operations return nothing or zero rows.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri) = "application/pdf"
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
}
