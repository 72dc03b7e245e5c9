/*
 * Runs whole bank links on Robolectric, through the public SDK calls and the Compose screens,
 * against the shared stub backend. newLink declares a link on the stub with four fixed banks.
 * present calls presentBankLink or resumeBankLink from a host activity, then launches the
 * BankLinkActivity the SDK started. FlowDriver clicks on text and waits for it. Return links made
 * by bankAuthorized are handed to handleBankLinkReturn. The tests then check results, events and
 * the stub's (step, status) pair from bankLinkState.
 */
package me.didit.sdk.features.bank.link

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import me.didit.sdk.DiditSdk
import me.didit.sdk.FlowDriver
import me.didit.sdk.TestBackend
import me.didit.sdk.features.bank.link.ui.BankLinkActivity
import me.didit.stub.LinkBank
import me.didit.stub.bankAuthorized
import me.didit.stub.bankLink
import me.didit.stub.bankLinkState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BankLinkFlowTest {
    /**
     * One stub is shared by all tests, so newLink makes each token and default customer unique
     * with nanoTime.
     */
    private val backend = TestBackend.stub

    @get:Rule val rule = createEmptyComposeRule()
    private val flow = FlowDriver(rule)
    private val events = mutableListOf<BankLinkEvent>()
    private val results = mutableListOf<BankLinkResult>()
    private var screen: ActivityScenario<BankLinkActivity>? = null

    /**
     * Three Spanish banks and one British; Caja Norte is the third Spanish bank, so with a page
     * size of 2 it is only reached through "Show more banks".
     */
    private val banks = listOf(
        LinkBank("es-1", "Banco Sol", "ESP", listOf("Everyday")),
        LinkBank("es-2", "Banco Luna", "ESP", listOf("Nomina", "Ahorro")),
        LinkBank("es-3", "Caja Norte", "ESP", listOf("Cuenta")),
        LinkBank("gb-1", "Thames Bank", "GBR", listOf("Current")),
    )

    @After
    fun finish() {
        // Closes the presented link, then any BankLinkActivity scenario still open.
        BankLinkPresenter.closeCurrent()
        screen?.close()
    }

    /** Declares a link for [customer] (a new one unless given) and returns its token. */
    private fun newLink(customer: String = "c-" + System.nanoTime(), pageSize: Int = 20): String =
        ("bl-" + System.nanoTime()).also { backend.bankLink(it, banks, customer = customer, pageSize = pageSize) }

    /** Presents [token] from a host activity as an app does, and opens the window the SDK starts. */
    private fun present(token: String?) {
        // Initializes the SDK on each call, including a second present in the same test.
        DiditSdk.initialize(ApplicationProvider.getApplicationContext())
        // use closes the host activity right after the call, so the link window is opened from the
        // recorded start intent, not from the host.
        ActivityScenario.launch(ComponentActivity::class.java).use { host ->
            host.onActivity {
                // Both entry points must return true; a null token means resume.
                assertTrue(
                    if (token == null) DiditSdk.resumeBankLink(it, onEvent = { e -> events += e }, onResult = { r -> results += r })
                    else DiditSdk.presentBankLink(it, token, onEvent = { e -> events += e }, onResult = { r -> results += r }),
                )
            }
        }
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        // nextStartedActivity removes one recorded intent per call and gives null when none are
        // left, which ends the sequence; last picks the latest BankLinkActivity intent and throws
        // if there is none.
        screen = ActivityScenario.launch(generateSequence { started.nextStartedActivity }.last { it.component?.className == BankLinkActivity::class.java.name })
    }

    /** Lets [ms] of the SDK's timers (the search's debounce) pass. */
    private fun pass(ms: Long) {
        // Moves the main looper's clock forward, so delayed work such as the search debounce
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        flow.until { true }
    }

    /** Gets from the entry through the country, [bank] and the consent, to where the stub sends it. */
    private fun chooseAndAgree(token: String, bank: String) {
        present(token)
        flow.shows("Get started")
        flow.click("Get started")
        // Banks in two countries and a device in neither: the user picks the country.
        flow.shows("CHOOSE YOUR COUNTRY")
        flow.click("Spain")
        flow.shows("Banco Sol")
        // With a page size of 2 this bank sits on the second page.
        if (bank == "Caja Norte") flow.click("Show more banks")
        flow.shows(bank)
        flow.click(bank)
        flow.shows("Review access")
        flow.click("I agree to share my bank data with Acme Pay")
        flow.click("Continue")
    }

    /** Shares the accounts the bank offers (all chosen at first) and leaves the success page. */
    private fun shareAndFinish(account: String) {
        flow.shows(account)
        flow.click("Share selected accounts")
        flow.shows("Bank connected")
        flow.click("Continue")
    }

    private fun toTheBank(token: String, bank: String) {
        chooseAndAgree(token, bank)
        // Waits until the stub reports an empty step, the state of a link whose user has been sent
        // to the bank.
        flow.until { backend.bankLinkState(token)?.first == "" }
    }

    @Test
    fun aLinkGoesThroughTheBankAndItsReturnLinkToSuccess() {
        val token = newLink(pageSize = 2)
        toTheBank(token, "Caja Norte")
        flow.shows("Keep this screen open.")
        // The stub marks the bank as authorized and returns the return link to open.
        val returnLink = backend.bankAuthorized(token)
        assertTrue(DiditSdk.handleBankLinkReturn(Uri.parse(returnLink)))
        shareAndFinish("Cuenta")
        flow.until { results.isNotEmpty() }
        val success = (results.single() as BankLinkResult.Success).success
        // The success is marked as resumed because it came back through the return link.
        assertTrue(success.resumed)
        // The stub's pair of step and status.
        assertEquals("done" to "completed", backend.bankLinkState(token))
        assertTrue(events.any { it.name == BankLinkEventName.CONSENT_ACCEPTED })
    }

    @Test
    fun searchNarrowsTheBanksOfTheCountry() {
        val token = newLink(pageSize = 2)
        present(token)
        flow.click("Get started")
        flow.shows("CHOOSE YOUR COUNTRY")
        flow.click("Spain")
        flow.shows("Banco Sol")
        // Only one node on this screen accepts text input, the search field.
        rule.onNode(hasSetTextAction()).performTextInput("caja")
        // 400 ms is enough to get past the search debounce.
        pass(400)
        flow.shows("Caja Norte")
        // Banco Sol no longer matches, so no node shows its name.
        assertTrue(rule.onAllNodes(androidx.compose.ui.test.hasText("Banco Sol")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aReturnLinkIsClaimedOnlyWhenItIsOneAndItsCodeMustBeKnown() {
        val token = newLink(pageSize = 2)
        toTheBank(token, "Banco Sol")
        // Not a return link: left to the app.
        assertFalse(DiditSdk.handleBankLinkReturn(Uri.parse("https://app.example/orders?didit=1")))
        // A return link without a code checks the link again: the bank has not answered yet.
        assertTrue(DiditSdk.handleBankLinkReturn(Uri.parse("app://bank/return")))
        flow.shows("Still waiting for your bank")
        // A code the server never gave ends the flow as failed.
        assertTrue(DiditSdk.handleBankLinkReturn(Uri.parse("app://bank/return?didit_resume=rc-forged")))
        flow.until { results.isNotEmpty() }
        assertEquals(BankLinkExitReason.FAILED, (results.single() as BankLinkResult.Exit).exit.reason)
        // The stub's link stays on the empty step and the connecting status, so the forged code
        // changed nothing there.
        assertEquals("" to "connecting", backend.bankLinkState(token))
    }

    @Test
    fun aReturnLinkAfterTheWidgetWasClosedIsKeptAndResumed() {
        val token = newLink()
        toTheBank(token, "Banco Sol")
        // Clicks the close icon through its semantics action, found by its content description.
        rule.onNodeWithContentDescription("Close").performSemanticsAction(SemanticsActions.OnClick)
        flow.until { results.isNotEmpty() }
        assertEquals(BankLinkExitReason.CLOSED, (results.single() as BankLinkResult.Exit).exit.reason)
        // The window is gone before the bank answers, so the return link is handed to the SDK with
        // no link open.
        screen?.close()
        // The bank answers after the widget was closed: the app hands the link over, then resumes.
        assertTrue(DiditSdk.handleBankLinkReturn(Uri.parse(backend.bankAuthorized(token))))
        // A null token takes the resumeBankLink branch of present.
        present(null)
        shareAndFinish("Everyday")
        flow.until { results.size == 2 }
        assertTrue((results[1] as BankLinkResult.Success).success.resumed)
    }

    @Test
    fun aSecondLinkAtTheSameBankKeepsTheEarlierConnection() {
        // Both links use the same customer, so the second link sees the first one's connection at
        // the same bank.
        val customer = "c-" + System.nanoTime()
        val first = newLink(customer = customer)
        toTheBank(first, "Banco Luna")
        // The return value is not checked here; this only completes the first link.
        DiditSdk.handleBankLinkReturn(Uri.parse(backend.bankAuthorized(first)))
        shareAndFinish("Nomina")
        flow.until { results.isNotEmpty() }
        screen?.close()

        val second = newLink(customer = customer)
        chooseAndAgree(second, "Banco Luna")
        flow.shows("You've already connected these accounts.")
        // Matched by substring, since the button's label goes on after "Keep until".
        rule.onNodeWithText("Keep until", substring = true).performSemanticsAction(SemanticsActions.OnClick)
        flow.shows("Connection kept")
        flow.click("Continue")
        flow.until { results.size == 2 }
        assertTrue(results[1] is BankLinkResult.Success)
        // The second link still completes on the stub.
        assertEquals("done" to "completed", backend.bankLinkState(second))
    }
}
