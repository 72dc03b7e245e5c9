/*
 * Watches a verification session's backend processing over a WebSocket and reports whether it is
 * still running. The socket URL is built from the API base URL, the session token and the device
 * id. OkHttp listener callbacks are posted to the main thread, where events from a replaced socket
 * or from after stop are dropped. Each message compares current_step_v2 against the latest
 * current_step and passes the result to the callback given to start. Drops and closes schedule up
 * to five delayed reconnects, and stop clears all state.
 */
package me.didit.sdk.core.network

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlin.random.Random
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.SdkLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Monitors the backend processing pipeline of a started verification session via the
 * session-status WebSocket (`/ws/session_status/`).
 *
 * The `current_step_v2` field advances through the backend checks pipeline while the session
 * processes. While it differs from the last received `current_step` anchor, reporting is still
 * running.
 *
 * Reconnection uses capped exponential backoff with jitter.
 */
internal class SessionStatusMonitor {

    private val client = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .build()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Caps the retries that scheduleReconnect chains together; a received message resets the
     * count.
     */
    private val maxReconnectAttempts = 5

    private var webSocket: WebSocket? = null
    private var onProcessing: ((Boolean, String?) -> Unit)? = null
    private var stopped = false
    private var reconnectAttempts = 0
    /**
     * Keeps the last non-null current_step so that messages carrying only current_step_v2 still
     * have an anchor.
     */
    private var lastStep: String? = null
    private var connected = false

    /** Connects the monitor. [onProcessing] is called with (stillProcessing, currentStep). */
    fun start(onProcessing: (Boolean, String?) -> Unit) {
        // A second start while a socket exists is ignored and keeps the first callback.
        if (webSocket != null) return
        this@SessionStatusMonitor.onProcessing = onProcessing
        stopped = false
        reconnectAttempts = 0
        connect()
    }

    /** Closes the socket and stops reconnecting. */
    fun stop() {
        stopped = true
        mainHandler.removeCallbacksAndMessages(null)
        webSocket?.close(NORMAL_CLOSURE, null)
        webSocket = null
        onProcessing = null
        lastStep = null
        connected = false
    }

    /** Forces a reconnect when the socket is not connected. */
    fun reconnectIfDown() {
        // Only acts after start and before stop. Resetting the attempt count lets a monitor that
        // used up its five retries try again.
        if (stopped || onProcessing == null || connected) return
        mainHandler.removeCallbacksAndMessages(null)
        // The reference is cleared right after cancel, so this socket's late callbacks fail the
        // identity check in Listener.
        webSocket?.cancel()
        webSocket = null
        reconnectAttempts = 0
        connect()
    }

    private fun connect() {
        // If the token or context is missing, no socket is created and no retry is scheduled.
        val token = DiditSdk.sessionToken ?: return
        val context = DiditSdk.applicationContext ?: return
        val deviceId = DeviceIdentifier.getDeviceId(context)
        val wsBase = ApiConfig.baseUrl
            .replace("https://", "wss://")
            .replace("http://", "ws://")
        val url = "$wsBase/ws/session_status/?session_token=$token&device_id=$deviceId"

        if (SdkLogger.isEnabled) {
            Log.i(
                "DiditSDK",
                "[FLOW][SessionStatusMonitor] Connecting: " +
                    "$wsBase/ws/session_status/?session_token=<redacted>&device_id=$deviceId",
            )
        }

        val request = Request.Builder()
            .url(url)
            .header("User-Agent", SdkUserAgent.value)
            .build()
        webSocket = client.newWebSocket(request, Listener())
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            ConnectionTrouble.answered()
            // OkHttp calls the listener on its own threads, so all state is changed on the main
            // thread.
            mainHandler.post {
                // Drops events from a socket that was replaced or cancelled.
                if (stopped || this@SessionStatusMonitor.webSocket !== webSocket) return@post
                connected = true
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            ConnectionTrouble.answered()
            mainHandler.post {
                if (stopped || this@SessionStatusMonitor.webSocket !== webSocket) return@post
                // After a good message, later drops again get the full five retries, starting from
                // the shortest delays.
                reconnectAttempts = 0
                handle(text)
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            mainHandler.post {
                if (stopped || this@SessionStatusMonitor.webSocket !== webSocket) return@post
                connected = false
                scheduleReconnect()
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            mainHandler.post {
                if (stopped || this@SessionStatusMonitor.webSocket !== webSocket) return@post
                // A close from the server is also treated as a drop and retried.
                connected = false
                scheduleReconnect()
            }
        }
    }

    private fun handle(text: String) {
        // Text that is not a JSON object is ignored.
        val json = try {
            JsonParser.parseString(text).asJsonObject
        } catch (_: Exception) {
            return
        }
        val currentStep = json.get("current_step")
            ?.takeIf { !it.isJsonNull }?.asString
        if (currentStep != null) lastStep = currentStep

        // A message without current_step_v2 only updates the anchor and does not call back.
        val stepV2 = json.get("current_step_v2")?.takeIf { !it.isJsonNull }?.asString ?: return
        val anchor = currentStep ?: lastStep
        // A different current_step_v2 means the backend is still reporting results.
        val stillProcessing = anchor != null && stepV2 != anchor

        if (SdkLogger.isEnabled) {
            Log.i(
                "DiditSDK",
                "[FLOW][SessionStatusMonitor] current_step=$anchor, current_step_v2=$stepV2 " +
                    "-> backendProcessing=$stillProcessing",
            )
        }
        onProcessing?.invoke(stillProcessing, anchor)
    }

    private fun scheduleReconnect() {
        // Once retries are exhausted, webSocket stays null and connected false, so reconnectIfDown
        // can restart the chain.
        webSocket = null
        if (stopped || reconnectAttempts >= maxReconnectAttempts) return
        val attempt = reconnectAttempts + 1
        reconnectAttempts = attempt

        // For example, attempt 3 with random 0.25 gives 4 × 0.75 = 3 s, so it posts after 3000 ms.
        val delay = jitteredDelaySeconds(attempt, Random.nextDouble())
        mainHandler.postDelayed({
            if (!stopped) connect()
        }, (delay * 1000).toLong())
    }

    private companion object {
        const val NORMAL_CLOSURE = 1000
    }
}

/**
 * Exponential backoff with jitter: min(2^(attempt-1), 30) * (0.5 + random).
 */
internal fun jitteredDelaySeconds(
    attempt: Int,
    random: Double,
): Double {
    // With at most five attempts, the base reaches only 16; the 30 s cap would first apply at
    // attempt 6, where 2^5 = 32. A random value in [0,1) scales the base by a factor from 0.5 up
    // to, but not including, 1.5.
    val base = minOf(2.0.pow(attempt - 1), 30.0)
    return base * (0.5 + random)
}
