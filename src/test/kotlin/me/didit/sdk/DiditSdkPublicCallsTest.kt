/*
 * Exercises DiditSdk's public calls against the shared TestBackend stub through the SDK singleton.
 * After initialize, presentWalletOwnership calls back once with false before returning. A
 * session's id becomes visible after its start, and an unknown token ends in Error, which
 * dismissError turns back to Idle. With the initialized flag and application context cleared by
 * reflection, the bank-link and investigator calls return false and the wallet callback never
 * fires. Event and transaction submission throw IllegalStateException, while a bank return link is
 * still claimed. Both values are restored in finally, because the singleton lives across tests.
 */
package me.didit.sdk

import android.app.Application
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import me.didit.sdk.signals.DiditEvent
import me.didit.sdk.signals.DiditEventCategory
import me.didit.sdk.transactions.DiditTransactionPayload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiditSdkPublicCallsTest {
    private val backend = TestBackend.stub
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun theWalletCallsTakeTheMissingModulePath() {
        // Initialized in each test, since test order is not fixed.
        DiditSdk.initialize(app)
        DiditSdk.enableWalletConnect("project-1")
        val verified = mutableListOf<Boolean>()
        DiditSdk.presentWalletOwnership("widget-token") { verified += it }
        // Exactly one callback with false, delivered before the call returned, so no waiting is
        // needed.
        assertEquals(listOf(false), verified)
    }

    @Test
    fun aStartedSessionGivesItsIdAndAnErrorIsDismissed() {
        DiditSdk.initialize(app)
        val token = backend.addSession(listOf("AML", "QUESTIONNAIRE"))
        DiditSdk.startVerification(token) { }
        awaitStart()
        // The SDK reports the id the stub gave this session.
        assertEquals(backend.session(token)!!.id, DiditSdk.getSessionId())
        // Cancelled so the next start begins from a fresh state.
        DiditSdk.cancelVerification()
        DiditSdk.startVerification("no-such-token") { }
        awaitStart()
        // Waiting ends once Loading or CreatingSession is left, and an unknown token lands in
        // Error.
        assertTrue(DiditSdk.state.value is DiditSdkState.Error)
        DiditSdk.dismissError()
        // dismissError returns the SDK to Idle.
        assertEquals(DiditSdkState.Idle, DiditSdk.state.value)
    }

    @Test
    fun callsBeforeInitializeOpenNothing() {
        // The SDK object outlives each test here; it is put back to the state of a fresh app.
        val flag = DiditSdk::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }
        // Both the flag and the context are saved first, so finally can put them back even if an
        // assertion fails.
        val was = flag.getBoolean(null)
        val context = DiditSdk.applicationContext
        flag.setBoolean(null, false)
        DiditSdk.applicationContext = null
        try {
            // The bank-link calls need an activity; use closes the scenario afterwards.
            ActivityScenario.launch(ComponentActivity::class.java).use { host ->
                host.onActivity {
                    assertFalse(DiditSdk.presentBankLink(it, "token") { })
                    assertFalse(DiditSdk.resumeBankLink(it) { })
                }
            }
            assertFalse(DiditSdk.presentInvestigatorRequest("0".repeat(36), "a".repeat(64)))
            val verified = mutableListOf<Boolean>()
            DiditSdk.presentWalletOwnership("widget-token") { verified += it }
            // Unlike the initialized case, the callback is never called at all.
            assertTrue(verified.isEmpty())
            assertThrows(IllegalStateException::class.java) {
                DiditSdk.submitEvent("mon", DiditEvent(DiditEventCategory.AUTH, "login"))
            }
            assertThrows(IllegalStateException::class.java) {
                // submitTransaction suspends, so runBlocking runs it, and its exception propagates
                // out to assertThrows.
                runBlocking { DiditSdk.submitTransaction("tx", DiditTransactionPayload(mapOf("amount" to 1))) }
            }
            // A return link is still claimed; with nowhere to keep it, its code is dropped.
            assertTrue(DiditSdk.handleBankLinkReturn(Uri.parse("app://bank/return?didit_resume=rc-1")))
        } finally {
            flag.setBoolean(null, was)
            DiditSdk.applicationContext = context
        }
    }

    /**
     * Polls the main looper for up to 10 seconds while a start is under way. On timeout it returns
     * quietly and leaves the assertions to fail.
     */
    private fun awaitStart() {
        val deadline = System.currentTimeMillis() + 10_000
        while (DiditSdk.state.value.let { it is DiditSdkState.Loading || it is DiditSdkState.CreatingSession } && System.currentTimeMillis() < deadline) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
