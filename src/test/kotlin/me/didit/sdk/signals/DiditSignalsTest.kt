/*
 * Runs the signals client against a local HTTP server that records the monitoring-token header and
 * body of each batch and answers per event. One test queues two events, flushes once, and checks
 * the single request's contents and the accepted and rejected counts. The other checks that
 * submitEvent throws on a blank token or an empty action.
 */
package me.didit.sdk.signals

import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiditSignalsTest {
    /**
     * Written on the server's handler thread and read on the test thread, hence a thread-safe
     * list.
     */
    private val requests = CopyOnWriteArrayList<Pair<String?, String>>()
    /**
     * Port 0 lets the system choose a free port, which baseUrl reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Accepts every event but those whose action is "bad", which it rejects with field errors.
        createContext("/v1/events/batch/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            // The header may be absent, so the token half of the pair is nullable.
            requests += exchange.requestHeaders.getFirst("X-Monitoring-Token") to body
            val events = JsonParser.parseString(body).asJsonObject.getAsJsonArray("events")
            // Each result carries the event's position in the batch. The second event gets index
            // 1, and an accepted event gets the uuid u- followed by its index.
            val results = events.mapIndexed { index, event ->
                if (event.asJsonObject.get("action_type").asString == "bad") {
                    """{"index":$index,"outcome":"rejected","errors":{"payload":["invalid"]}}"""
                } else {
                    """{"index":$index,"outcome":"accepted","event_uuid":"u-$index","score":0.5}"""
                }
            }
            val reply = """{"results":[${results.joinToString(",")}]}""".toByteArray()
            // The reply's byte length is sent first as the content length, before the body is
            // written.
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        start()
    }
    private val baseUrl = "http://127.0.0.1:${server.address.port}"

    @After
    fun stop() = server.stop(0)

    @Test
    fun submittedEventsAreSentInOneBatchAndTheirOutcomesReported() {
        DiditSignals.initialize(ApplicationProvider.getApplicationContext())
        // The long flush interval leaves it to the explicit flush below to send both events, which
        // the single-request assertion relies on.
        DiditSignals.configure(DiditEventsConfiguration(flushIntervalMs = 60_000))
        val id = DiditSignals.submitEvent(
            "mon-token",
            DiditEvent(DiditEventCategory.AUTH, "login", payload = mapOf("method" to "password")),
            baseUrl,
        )
        DiditSignals.submitEvent("mon-token", DiditEvent(DiditEventCategory.AUTH, "bad"), baseUrl)
        // flush suspends until the batch is answered, so runBlocking waits for the outcomes.
        val result = runBlocking { DiditSignals.flush() }

        assertEquals(1, requests.size)
        val (token, body) = requests.single()
        assertEquals("mon-token", token)
        // The login event is first in the batch, so submission order is kept.
        val first = JsonParser.parseString(body).asJsonObject.getAsJsonArray("events")[0].asJsonObject
        assertEquals(id, first.get("event_id").asString)
        assertEquals("auth", first.get("event_category").asString)
        assertEquals("password", first.getAsJsonObject("payload").get("method").asString)
        assertEquals(1, result.acceptedCount)
        assertEquals(1, result.rejectedCount)
        assertEquals(0, result.pendingCount)
        // The login event sat at index 0, hence the uuid u-0.
        assertEquals("u-0", result.results.first { it.eventId == id }.eventUuid)
    }

    @Test
    fun eventsWithoutTokenOrActionAreRefused() {
        val noToken = assertThrows(DiditEventException::class.java) {
            // A whitespace-only token counts as missing.
            DiditSignals.submitEvent(" ", DiditEvent(DiditEventCategory.AUTH, "login"), baseUrl)
        }
        assertEquals(DiditEventErrorType.INVALID_TOKEN, noToken.type)
        val noAction = assertThrows(DiditEventException::class.java) {
            // An empty action type is a validation error, not a token error.
            DiditSignals.submitEvent("t", DiditEvent(DiditEventCategory.AUTH, ""), baseUrl)
        }
        assertEquals(DiditEventErrorType.VALIDATION, noAction.type)
    }
}
