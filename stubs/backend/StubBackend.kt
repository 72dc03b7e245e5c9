// A stand-in for the verification backend, for tests and the example: a local HTTP server that
// keeps sessions in memory and answers the calls the SDK makes from their state.
package me.didit.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import kotlin.random.Random
import okhttp3.MultipartReader
import okio.Buffer

/** A session the stub holds: its steps, how many are done, and what the SDK sent to create it. */
class Session internal constructor(
    val id: String,
    val token: String,
    val steps: List<String>,
    status: String,
    val sandbox: Boolean,
    finalStatus: String,
    val workflowId: String? = null,
    val deviceId: String? = null,
    /** The create-session body (vendor_data, lang, device_id, device_data). */
    val payload: JsonObject? = null,
) {
    var status: String = status
        internal set
    /** Status the session takes once its last step is done; an armed scenario replaces it. */
    var finalStatus: String = finalStatus
        internal set
    /** Number of steps done; [currentStep] is FINISHED once all are. */
    var done: Int = 0
        internal set
    var scenario: String? = null
        internal set
    /** The one-time code last sent for the phone or email step. */
    var code: String? = null
        internal set
    internal var lastSubmission: Map<String, Any?>? = null

    val currentStep: String get() = steps.getOrNull(done) ?: "FINISHED"
}

/** An event the SDK posted: its session, its form fields (details stay a JSON string) and file. */
class Event(val sessionId: String, val fields: Map<String, String>, val file: ByteArray?)

class StubBackend private constructor(private val server: HttpServer) {

    private class Workflow(val steps: List<String>, val sandbox: Boolean, val finalStatus: String, val maxAttempts: Int)

    private val gson = Gson()
    private val workflows = mutableMapOf<String, Workflow>()
    private val sessions = mutableListOf<Session>()
    private val scenarios = linkedMapOf<String, Map<String, Any?>>()
    private val recorded = mutableListOf<Event>()
    private var failures = 0
    private var failCode = 503

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    /** Events posted so far, oldest first. */
    val events: List<Event> get() = synchronized(this) { recorded.toList() }

    fun stop() = server.stop(0)

    /** Declares workflow [id]; each create-session call for it starts a session with [steps]. */
    @Synchronized
    fun workflow(id: String, steps: List<String>, sandbox: Boolean = false, finalStatus: String = "Approved", maxAttempts: Int = 3) {
        workflows[id] = Workflow(steps, sandbox, finalStatus, maxAttempts)
    }

    /** Creates a session directly, as a host backend would, and returns its token. */
    @Synchronized
    fun addSession(steps: List<String>, status: String = "Not Started", sandbox: Boolean = false, finalStatus: String = "Approved"): String =
        newSession(steps, status, sandbox, finalStatus).token

    /** Adds a scenario to the sandbox catalog; arming it makes the session end in [defaultStatus]. */
    @Synchronized
    fun scenario(slug: String, title: String, defaultStatus: String, group: String? = null, features: List<String> = emptyList()) {
        scenarios[slug] = mapOf("slug" to slug, "title" to title, "default_status" to defaultStatus, "group" to group, "features" to features)
    }

    /** The next [count] calls, whatever they are, fail with [code] before they touch any state. */
    @Synchronized
    fun failNext(count: Int, code: Int = 503) {
        failures = count
        failCode = code
    }

    @Synchronized
    fun session(token: String): Session? = sessions.firstOrNull { it.token == token }

    private fun newSession(
        steps: List<String>, status: String, sandbox: Boolean, finalStatus: String,
        workflowId: String? = null, deviceId: String? = null, payload: JsonObject? = null,
    ) = Session(UUID.randomUUID().toString(), UUID.randomUUID().toString(), steps, status, sandbox, finalStatus, workflowId, deviceId, payload)
        .also { sessions += it }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        try {
            if (failures > 0) {
                failures--
                ex.reply(failCode, detail("Failure forced by the stub."))
            } else {
                route(ex)
            }
        } catch (e: Exception) {
            runCatching { ex.reply(500, detail(e.toString())) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        if (post) UNILINK.matchEntire(path)?.let { return createSession(ex, it.groupValues[1]) }
        val eventPath = EVENTS.matchEntire(path)
        val armPath = ARM.matchEntire(path)
        val action: (Session) -> Unit = when {
            post && eventPath != null -> { s -> recordEvent(ex, s, eventPath.groupValues[1]) }
            post && armPath != null -> { s -> arm(ex, s, armPath.groupValues[1]) }
            !post && path == "/v1/session/current-step/" -> { s -> settle(s); ex.reply(200, stepJson(s)) }
            !post && path == "/v1/sandbox/scenarios/" -> { _ -> ex.reply(200, mapOf("scenarios" to scenarios.values.toList())) }
            post && (path == "/v1/phone/verify/" || path == "/v1/email/verify/") -> { s -> sendCode(ex, s, path) }
            post && path in SUBMISSIONS -> { s -> submit(ex, s, path) }
            else -> return ex.reply(404, detail("Not found."))
        }
        // An unknown token and the token of an expired session are refused alike.
        val token = ex.requestHeaders.getFirst("Session-Token")
        val session = sessions.firstOrNull { it.token == token && it.status != "Expired" }
            ?: return ex.reply(403, detail("Invalid or expired session token."))
        action(session)
    }

    private fun createSession(ex: HttpExchange, workflowId: String) {
        val wf = workflows[workflowId] ?: return ex.reply(404, detail("Workflow not found."))
        val body = json(ex.requestBody.readBytes())
        val deviceId = ex.query("device_id") ?: body.get("device_id")?.asString
        val tries = sessions.filter { it.workflowId == workflowId && it.deviceId == deviceId }
        val last = tries.lastOrNull()
        // The device has used up its attempts and the last one ended: it gets that one back.
        if (last != null && last.status in TERMINAL && tries.size >= wf.maxAttempts) {
            return ex.reply(200, mapOf(
                "session_id" to last.id, "session_token" to last.token, "status" to last.status,
                "can_retry" to false, "retry_attempts_used" to tries.size, "max_retry_attempts" to wf.maxAttempts,
            ))
        }
        val s = newSession(wf.steps, "Not Started", wf.sandbox, wf.finalStatus, workflowId, deviceId, body)
        settle(s)
        ex.reply(201, mapOf(
            "session_id" to s.id, "session_token" to s.token, "status" to s.status,
            "can_retry" to (tries.size + 1 < wf.maxAttempts), "retry_attempts_used" to tries.size + 1,
            "max_retry_attempts" to wf.maxAttempts, "session_step" to stepJson(s),
        ))
    }

    /** Marks the current step done; the session is In Progress until the last one, then final. */
    private fun advance(s: Session) {
        s.done++
        s.status = if (s.done >= s.steps.size) s.finalStatus else "In Progress"
    }

    /** Completes the steps the backend runs itself: backend-only checks, and face checks after a selfie. */
    private fun settle(s: Session) {
        while (s.currentStep in BACKEND_ONLY || s.currentStep in FACE_FAMILY && s.steps.getOrNull(s.done - 1) in FACE) {
            advance(s)
        }
    }

    private fun submit(ex: HttpExchange, s: Session, path: String) {
        val body = ex.requestBody.readBytes()
        val key = ex.requestHeaders.getFirst("Idempotency-Key")
        // A resent submission gets its first answer again and changes nothing.
        s.lastSubmission?.takeIf { key != null && it["id"] == key }?.let {
            return ex.reply(it["status_code"] as Int, it["response"]!!)
        }
        val (code, answer) = when {
            s.currentStep !in SUBMISSIONS.getValue(path) -> 400 to detail("$path does not submit the current step ${s.currentStep}.")
            path.endsWith("/check/") && json(body).get("code")?.asString != s.code -> 400 to detail("Invalid OTP")
            else -> {
                advance(s)
                s.code = null
                200 to nextStep(s)
            }
        }
        if (key != null) {
            s.lastSubmission = mapOf(
                "id" to key, "outcome" to if (code == 200) "accepted" else "rejected",
                "status_code" to code, "response" to answer,
            )
        }
        ex.reply(code, answer)
    }

    private fun sendCode(ex: HttpExchange, s: Session, path: String) {
        val body = json(ex.requestBody.readBytes())
        if (s.currentStep !in SUBMISSIONS.getValue(path + "check/")) {
            return ex.reply(400, detail("No code is due at step ${s.currentStep}."))
        }
        s.code = (1..CODE_SIZE).joinToString("") { Random.nextInt(10).toString() }
        val field = if (path.startsWith("/v1/phone/")) "phone_number" else "email"
        ex.reply(200, mapOf(
            "code_size" to CODE_SIZE, field to body.get(field)?.asString,
            "preferred_channel" to body.get("preferred_channel")?.asString, "status" to s.status,
        ))
    }

    private fun recordEvent(ex: HttpExchange, s: Session, sessionId: String) {
        if (sessionId != s.id) return ex.reply(403, detail("The token is not for session $sessionId."))
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=").trim('"')
        val reader = MultipartReader(Buffer().write(ex.requestBody.readBytes()), boundary)
        val fields = mutableMapOf<String, String>()
        var file: ByteArray? = null
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = NAME.find(disposition)?.groupValues?.get(1) ?: continue
            if ("filename=" in disposition) file = part.body.readByteArray() else fields[name] = part.body.readUtf8()
        }
        recorded += Event(sessionId, fields, file)
        ex.reply(201, mapOf("id" to recorded.size))
    }

    private fun arm(ex: HttpExchange, s: Session, sessionId: String) {
        val slug = json(ex.requestBody.readBytes()).get("scenario")?.asString
        val scenario = scenarios[slug]
        when {
            sessionId != s.id -> ex.reply(403, detail("The token is not for session $sessionId."))
            !s.sandbox -> ex.reply(403, detail("Scenarios can only be armed in sandbox sessions."))
            s.status != "Not Started" && s.status != "Resubmitted" ->
                ex.reply(400, detail("The scenario can only be armed before the verification starts."))
            scenario == null -> ex.reply(400, detail("Unknown scenario: $slug."))
            else -> {
                s.scenario = slug
                s.finalStatus = scenario.getValue("default_status") as String
                ex.reply(200, mapOf("session_id" to s.id, "scenario" to slug, "status" to s.status))
            }
        }
    }

    private fun nodeId(s: Session) = if (s.done < s.steps.size) "node-${s.done}" else null

    private fun environment(s: Session) = if (s.sandbox) "sandbox" else "production"

    /** The session as the current-step call reports it. */
    private fun stepJson(s: Session) = mapOf(
        "session_id" to s.id,
        "current_step" to s.currentStep,
        "steps" to s.steps.indices.map { i ->
            mapOf("node_id" to "node-$i", "status" to when {
                i < s.done -> "completed"
                i == s.done -> "current"
                else -> "pending"
            })
        },
        "status" to s.status,
        // The back of a document belongs to the OCR feature, so it is no feature of its own.
        "features" to s.steps.filter { it != "OCR_BACK" }.distinct().joinToString(" + "),
        "environment" to environment(s),
        "sandbox_scenario" to s.scenario,
        "last_submission" to s.lastSubmission,
    )

    /** A submission's answer: the step now current and the session status. */
    private fun nextStep(s: Session) = mapOf(
        "valid" to true,
        "next_step" to s.currentStep,
        "current_node_id" to nodeId(s),
        "status" to s.status,
        "environment" to environment(s),
        "sandbox_scenario" to s.scenario,
    )

    private fun detail(message: String) = mapOf("detail" to message)

    private fun json(bytes: ByteArray): JsonObject =
        JsonParser.parseString(String(bytes)).takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    private fun HttpExchange.query(name: String): String? = requestURI.rawQuery?.split("&")
        ?.map { it.split("=", limit = 2) }
        ?.firstOrNull { it[0] == name }
        ?.getOrNull(1)
        ?.let { URLDecoder.decode(it, "UTF-8") }

    private fun HttpExchange.reply(code: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        responseHeaders.set("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.write(bytes)
    }

    companion object {
        private val UNILINK = Regex("/v1/session/unilink/([^/]+)/")
        private val EVENTS = Regex("/v1/session/([^/]+)/events/create/")
        private val ARM = Regex("/v3/session/([^/]+)/sandbox/arm/")
        private val NAME = Regex("; name=\"([^\"]*)\"")
        private const val CODE_SIZE = 6
        private val TERMINAL = setOf("Declined", "Expired", "Abandoned", "Kyc Expired")
        private val BACKEND_ONLY = setOf("AML", "IP_ANALYSIS", "DATABASE_VALIDATION", "KYB_COMPANY_AML")
        private val FACE = setOf("FACE", "LIVENESS", "FACE_MATCH", "AGE_ESTIMATION")
        private val FACE_FAMILY = setOf("FACE_MATCH", "AGE_ESTIMATION")

        /** Step submission endpoints and the steps each one completes. */
        private val SUBMISSIONS = mapOf(
            "/v1/kyc/ocr/" to setOf("OCR", "OCR_BACK"),
            "/v1/face/analyze/" to FACE,
            "/v2/poa/ocr/" to setOf("PROOF_OF_ADDRESS"),
            "/v3/document-ai/documents/" to setOf("DOCUMENT_AI"),
            "/v2/questionnaire/submit/" to setOf("QUESTIONNAIRE"),
            "/v2/geolocation/" to setOf("GEOLOCATION"),
            "/v1/phone/verify/check/" to setOf("PHONE", "PHONE_VERIFICATION"),
            "/v1/email/verify/check/" to setOf("EMAIL", "EMAIL_VERIFICATION"),
        )

        /** Starts a stub on an ephemeral port of 127.0.0.1. */
        fun start(): StubBackend {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            return StubBackend(server).also {
                server.createContext("/", it::handle)
                server.start()
            }
        }
    }
}
