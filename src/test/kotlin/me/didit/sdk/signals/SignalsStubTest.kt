/*
 * Sends signals through the SDK to the shared stub backend and reads back what the stub stored for
 * this test's monitoring token. One test submits and flushes a single event. The other starts
 * autocapture on a launched activity, tracks an event and flushes, then expects both a
 * session-start event and the tracked one.
 */
package me.didit.sdk.signals

import androidx.activity.ComponentActivity
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import me.didit.sdk.DiditSdk
import me.didit.sdk.TestBackend
import me.didit.stub.monitoringToken
import me.didit.stub.signalEvents
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignalsStubTest {
    private val backend = TestBackend.stub
    /**
     * sent() filters by this token, so events stored under other tokens are ignored.
     */
    private val token = backend.monitoringToken()

    @Before
    fun initialize() = DiditSdk.initialize(ApplicationProvider.getApplicationContext())

    /**
     * Autocapture is stopped after each test so it does not carry over into the next.
     */
    @After
    fun stop() = DiditSignals.stopAutocapture()

    private fun sent() = backend.signalEvents().filter { it.token == token }.map { it.json }

    @Test
    fun aSubmittedEventReachesTheBackendWithItsPayload() {
        val id = DiditSdk.submitEvent(token, DiditEvent(DiditEventCategory.AUTH, "login", payload = mapOf("method" to "passkey")), backend.baseUrl)
        val flushed = runBlocking { DiditSignals.flush() }
        assertEquals(1, flushed.acceptedCount)
        val event = sent().single()
        assertEquals(id, event.get("event_id").asString)
        assertEquals("auth", event.get("event_category").asString)
        assertEquals("passkey", event.getAsJsonObject("payload").get("method").asString)
    }

    @Test
    fun autocaptureSendsTheSessionAndTrackedEvents() {
        ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { DiditSignals.startAutocapture(DiditAutocaptureOptions(token, baseUrl = backend.baseUrl), it) }
            DiditSignals.track(DiditEventCategory.AUTH, "logout", mapOf("reason" to "idle"))
            // The flush runs before the scenario closes the activity.
            runBlocking { DiditSignals.flush() }
        }
        val actions = sent().map { it.get("event_category").asString + "." + it.get("action_type").asString }
        // The list of actions is the failure message, showing what was sent instead.
        assertTrue(actions.toString(), "session.session_started" in actions)
        val logout = sent().single { it.get("action_type").asString == "logout" }
        assertEquals("idle", logout.getAsJsonObject("payload").get("reason").asString)
    }
}
