// A stand-in for the verification backend, for tests and the example: a local HTTP server that
// keeps sessions in memory and answers the calls the SDK makes from their state. It also stands in
// for the SMS and mail providers: a one-time code it sends goes to an inbox that a test reads
// (StubBackend.inbox), as the user's phone or mailbox would receive it.
package me.didit.stub

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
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
    /** Step settings the current-step call reports, e.g. only_corporate_emails_allowed. */
    val settings: Map<String, Any?> = emptyMap(),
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
    /** The one-time code last sent for the phone or email step, its expiry and tries left. */
    var code: String? = null
        internal set
    internal var codeExpiresAt = 0L
    var codeAttemptsLeft = 0
        internal set
    internal var sendsLeft = StubBackend.MAX_SENDS
    internal var resendAt = 0L
    internal var channel: String? = null
    /** The one-use challenge of the geolocation step, and the positions it accepted. */
    internal var geoNonce = UUID.randomUUID().toString()
    val positions = mutableListOf<JsonObject>()
    /** The Document AI files (by document key) and the proof of address the session accepted. */
    val documents = mutableMapOf<String, ByteArray>()
    /** The questionnaire answers the session accepted. */
    var answers: List<JsonObject> = emptyList()
        internal set
    internal var lastSubmission: Map<String, Any?>? = null

    val currentStep: String get() = steps.getOrNull(done) ?: "FINISHED"
}

/** An event the SDK posted: its session, its form fields (details stay a JSON string) and file. */
class Event(val sessionId: String, val fields: Map<String, String>, val file: ByteArray?)

class StubBackend private constructor(private val server: HttpServer) {

    private class Workflow(val steps: List<String>, val sandbox: Boolean, val finalStatus: String, val maxAttempts: Int)

    internal val gson = Gson()
    private val workflows = mutableMapOf<String, Workflow>()
    private val sessions = mutableListOf<Session>()
    private val scenarios = linkedMapOf<String, Map<String, Any?>>()
    private val recorded = mutableListOf<Event>()
    private var failures = 0
    /** The content types of the files of the last multipart request. */
    internal val fileTypes = mutableMapOf<String, String>()
    private var failCode = 503
    private var failPath: String? = null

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
    fun addSession(
        steps: List<String>, status: String = "Not Started", sandbox: Boolean = false, finalStatus: String = "Approved",
        settings: Map<String, Any?> = emptyMap(),
    ): String = newSession(steps, status, sandbox, finalStatus, settings = settings).token

    /** The code the session's phone or mailbox last received, as the user reads it. */
    @Synchronized
    fun inbox(token: String): String? = session(token)?.code

    /** Lets the session's code expire now, as if its lifetime had passed. */
    @Synchronized
    fun expireCode(token: String) {
        session(token)?.codeExpiresAt = 0L
    }

    /** Adds a scenario to the sandbox catalog; arming it makes the session end in [defaultStatus]. */
    @Synchronized
    fun scenario(slug: String, title: String, defaultStatus: String, group: String? = null, features: List<String> = emptyList()) {
        scenarios[slug] = mapOf("slug" to slug, "title" to title, "default_status" to defaultStatus, "group" to group, "features" to features)
    }

    /** The next [count] calls (to [path] only, where given) fail with [code] before they touch any state. */
    @Synchronized
    fun failNext(count: Int, code: Int = 503, path: String? = null) {
        failures = count
        failCode = code
        failPath = path
    }

    @Synchronized
    fun session(token: String): Session? = sessions.firstOrNull { it.token == token }

    private fun newSession(
        steps: List<String>, status: String, sandbox: Boolean, finalStatus: String,
        workflowId: String? = null, deviceId: String? = null, payload: JsonObject? = null, settings: Map<String, Any?> = emptyMap(),
    ) = Session(UUID.randomUUID().toString(), UUID.randomUUID().toString(), steps, status, sandbox, finalStatus, workflowId, deviceId, payload, settings)
        .also { sessions += it }

    @Synchronized
    private fun handle(ex: HttpExchange) {
        try {
            if (failures > 0 && (failPath == null || failPath == ex.requestURI.path)) {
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
        if (openRoute(ex, path, post)) return
        if (post) UNILINK.matchEntire(path)?.let { return createSession(ex, it.groupValues[1]) }
        val eventPath = EVENTS.matchEntire(path)
        val armPath = ARM.matchEntire(path)
        val action: (Session) -> Unit = when {
            post && eventPath != null -> { s -> recordEvent(ex, s, eventPath.groupValues[1]) }
            post && armPath != null -> { s -> arm(ex, s, armPath.groupValues[1]) }
            post && path == "/v1/session/app-check/challenge/" -> { s -> appCheckChallenge(ex, s) }
            !post && path == "/v1/session/current-step/" -> { s -> settle(s); ex.reply(200, stepJson(s)) }
            !post && path == "/v1/sandbox/scenarios/" -> { _ -> ex.reply(200, mapOf("scenarios" to scenarios.values.toList())) }
            post && (path == "/v1/phone/verify/" || path == "/v1/email/verify/") -> { s -> sendCode(ex, s, path) }
            !post && path == "/v1/phone/verify/status/" -> { s -> ex.reply(200, deliveryStatus(s)) }
            post && path.endsWith("/verify/check/") -> { s -> checkCode(ex, s, path) }
            post && path == "/v2/geolocation/" -> { s -> locate(ex, s, path) }
            post && path == "/v2/questionnaire/submit/" -> { s -> answer(ex, s, path) }
            post && path == "/v3/document-ai/documents/" -> { s -> document(ex, s, path) }
            post && path == "/v2/poa/ocr/" -> { s -> proofOfAddress(ex, s, path) }
            post && path in SUBMISSIONS -> stepRoute(ex, path, post) ?: { s -> submit(ex, s, path) }
            else -> stepRoute(ex, path, post) ?: return ex.reply(404, detail("Not found."))
        }
        // An unknown token and the token of an expired session are refused alike.
        val token = ex.requestHeaders.getFirst("Session-Token")
        val session = sessions.firstOrNull { it.token == token && it.status != "Expired" }
            ?: return ex.reply(403, detail("Invalid or expired session token."))
        action(session)
    }

    /** The endpoints of the other steps (Stub*.kt beside this file), called with the session's token. */
    private fun stepRoute(ex: HttpExchange, path: String, post: Boolean): ((Session) -> Unit)? =
        documentRoute(ex, path, post) ?: faceRoute(ex, path, post) ?: kybRoute(ex, path, post)
            ?: signatureRoute(ex, path, post) ?: bankRoute(ex, path, post) ?: publicCallsRoute(ex, path, post) ?: idMethodsRoute(ex, path, post)

    /** Endpoints that take no session token (their own credentials, or none); true once answered. */
    private fun openRoute(ex: HttpExchange, path: String, post: Boolean): Boolean =
        publicCallsOpenRoute(ex, path, post) || idMethodsOpenRoute(ex, path, post)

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
    internal fun advance(s: Session) {
        s.done++
        updateStatus(s)
    }

    /** A session waits on its key people still to verify, else runs until its last step. */
    internal fun updateStatus(s: Session) {
        s.status = if (kybPending(s).isNotEmpty()) "Awaiting User" else if (s.done >= s.steps.size) s.finalStatus else "In Progress"
    }

    /** Completes the steps the backend runs itself: backend-only checks, and face checks after a selfie. */
    internal fun settle(s: Session) {
        while (s.currentStep in BACKEND_ONLY || s.currentStep in FACE_FAMILY && s.steps.getOrNull(s.done - 1) in FACE) {
            advance(s)
        }
    }

    internal fun submit(ex: HttpExchange, s: Session, path: String) {
        val key = ex.requestHeaders.getFirst("Idempotency-Key")
        // A resent submission gets its first answer again and changes nothing.
        s.lastSubmission?.takeIf { key != null && it["id"] == key }?.let {
            return ex.reply(it["status_code"] as Int, it["response"]!!)
        }
        val (code, answer) = when {
            s.currentStep !in SUBMISSIONS.getValue(path) -> 400 to detail("$path does not submit the current step ${s.currentStep}.")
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
        val field = if (path.startsWith("/v1/phone/")) "phone_number" else "email"
        val to = body.get(field)?.asString.orEmpty()
        val now = System.currentTimeMillis()
        when {
            s.currentStep !in SUBMISSIONS.getValue(path + "check/") ->
                return ex.reply(400, detail("No code is due at step ${s.currentStep}."))
            field == "phone_number" && !PHONE.matches(to) -> return ex.reply(400, mapOf(field to listOf("Enter a valid phone number.")))
            field == "email" && !EMAIL.matches(to) -> return ex.reply(400, mapOf(field to listOf("Enter a valid email address.")))
            field == "email" && s.settings["only_corporate_emails_allowed"] == true && to.substringAfter('@').lowercase() in FREE_MAIL ->
                return ex.reply(400, mapOf(field to listOf("Please use a business email address.")))
            s.sendsLeft == 0 -> return ex.reply(429, detail("No more codes can be sent.") + facts(s))
            now < s.resendAt -> return ex.reply(429, detail("Wait before asking for a new code.") +
                mapOf("retry_after" to ((s.resendAt - now + 999) / 1000).toInt()))
        }
        val alphabet = if (field == "email" && s.settings["email_alphanumeric_code"] == true) ALPHANUMERIC else DIGITS
        s.code = (1..CODE_SIZE).map { alphabet[Random.nextInt(alphabet.length)] }.joinToString("")
        s.codeExpiresAt = now + CODE_LIFETIME_MS
        s.codeAttemptsLeft = MAX_CODE_ATTEMPTS
        s.sendsLeft--
        s.resendAt = now + RESEND_WAIT_MS
        s.channel = body.get("preferred_channel")?.asString ?: if (field == "email") "email" else "sms"
        ex.reply(200, mapOf(
            "code_size" to CODE_SIZE, field to to,
            "preferred_channel" to body.get("preferred_channel")?.asString, "status" to s.status,
        ) + facts(s))
    }

    /** Checks a code against the one last sent; a wrong one uses up a try, the last try voids the code. */
    private fun checkCode(ex: HttpExchange, s: Session, path: String) {
        val given = json(ex.requestBody.readBytes()).get("code")?.asString
        val code = s.code
        when {
            s.currentStep !in SUBMISSIONS.getValue(path) -> submit(ex, s, path)
            code == null -> ex.reply(400, detail("No code has been sent.") + facts(s))
            System.currentTimeMillis() > s.codeExpiresAt ->
                ex.reply(400, detail("The code has expired.") + mapOf("code" to "verification_code_expired") + facts(s))
            !given.equals(code, ignoreCase = true) -> {
                s.codeAttemptsLeft--
                if (s.codeAttemptsLeft > 0) {
                    ex.reply(400, detail("Invalid OTP") + mapOf("code" to "verification_code_invalid") + facts(s))
                } else {
                    s.code = null
                    ex.reply(429, detail("Too many wrong codes.") + facts(s) +
                        mapOf("retry_after" to ((s.resendAt - System.currentTimeMillis()).coerceAtLeast(1000) / 1000).toInt()))
                }
            }
            else -> submit(ex, s, path)
        }
    }

    /**
     * Takes a geolocation answer for the step's challenge: a position is stored and the step moves
     * on, a skip moves on where the session allows it, and anything else is a retryable outcome.
     */
    private fun locate(ex: HttpExchange, s: Session, path: String) {
        val body = json(ex.requestBody.readBytes())
        if (s.currentStep !in SUBMISSIONS.getValue(path)) return submit(ex, s, path)
        if (body.get("nonce")?.asString != s.geoNonce) {
            return ex.reply(400, detail("The challenge has expired.") + mapOf("code" to "geolocation_challenge_expired"))
        }
        s.geoNonce = UUID.randomUUID().toString()
        val position = body.get("position")?.takeIf { it.isJsonObject }?.asJsonObject
        when {
            position != null -> s.positions += position
            body.get("skipped")?.asBoolean == true && s.settings["allow_skip"] == true -> Unit
            else -> return ex.reply(200, mapOf(
                "outcome" to (body.get("permission")?.asString ?: "unavailable"), "retryable" to true,
                "can_skip" to (s.settings["allow_skip"] == true),
            ))
        }
        submit(ex, s, path)
    }

    /**
     * Takes the answers to the session's questionnaire (its "questionnaire" setting): each question
     * that is required must have an answer, and a choice must be one of the question's options;
     * otherwise a 400 names the question. Accepted answers are kept and the step moves on.
     */
    private fun answer(ex: HttpExchange, s: Session, path: String) {
        if (s.currentStep !in SUBMISSIONS.getValue(path)) return submit(ex, s, path)
        val parts = multipart(ex).first
        val answers = JsonParser.parseString(parts["answers"] ?: "[]").asJsonArray.map { it.asJsonObject }
            .associateBy { it.get("uuid")?.asString }
        val questionnaire = gson.toJsonTree(s.settings["questionnaire"]).asJsonObject
        val questions = questionnaire.getAsJsonArray("sections").flatMap { it.asJsonObject.getAsJsonArray("items") }
            .map { it.asJsonObject }
        for (q in questions) {
            val value = answers[q.get("uuid").asString]?.get("value")
            val options = q.getAsJsonObject("element_properties")?.getAsJsonArray("choices")
                ?.map { it.asJsonObject.get("value").asString }
            val given = when {
                value == null || value.isJsonNull -> emptyList()
                value.isJsonArray -> value.asJsonArray.map { it.asString }
                else -> listOf(value.asString)
            }
            val problem = when {
                given.isEmpty() -> "This field is required.".takeIf { q.get("is_required")?.asBoolean == true }
                options != null && given.any { it !in options } -> "Select one of the options."
                else -> null
            }
            if (problem != null) {
                return ex.reply(400, mapOf("detail" to "${q.get("title")?.asString}: $problem", q.get("uuid").asString to listOf(problem)))
            }
        }
        s.answers = answers.values.toList()
        submit(ex, s, path)
    }

    /**
     * Takes one of the documents the session lists (its "document_ai_documents" setting): the file
     * must be of a type the document allows and at most 10 MB; the step moves on once each is in.
     */
    private fun document(ex: HttpExchange, s: Session, path: String) {
        if (s.currentStep !in SUBMISSIONS.getValue(path)) return submit(ex, s, path)
        val (fields, files) = multipart(ex)
        @Suppress("UNCHECKED_CAST")
        val listed = s.settings["document_ai_documents"] as List<Map<String, Any?>>
        val key = fields["document_key"]
        val doc = listed.firstOrNull { it["document_key"] == key }
            ?: return ex.reply(400, detail("Unknown document $key."))
        val file = files["document"] ?: return ex.reply(400, detail("No document was sent."))
        val type = fileTypes["document"].orEmpty().substringAfter('/').replace("jpeg", "jpg")
        @Suppress("UNCHECKED_CAST")
        if (type !in doc["allowed_file_types"] as List<String> || file.size > MAX_FILE_BYTES) {
            return ex.reply(400, mapOf("code" to "DOCUMENT_AI_UNSUPPORTED_FILE", "detail" to "This file can't be used for ${doc["title"]}."))
        }
        s.documents[key!!] = file
        if (listed.all { it["document_key"] in s.documents }) return submit(ex, s, path)
        ex.reply(200, nextStep(s) + mapOf("uploaded_document_keys" to s.documents.keys.toList()))
    }

    /**
     * Takes a proof of address: an image up to 10 MB or a PDF up to 20 MB; anything else is refused
     * with the code the SDK reads. The service that reads the address is not part of the stub.
     */
    private fun proofOfAddress(ex: HttpExchange, s: Session, path: String) {
        if (s.currentStep !in SUBMISSIONS.getValue(path)) return submit(ex, s, path)
        val file = multipart(ex).second["document"] ?: return ex.reply(400, detail("No document was sent."))
        val type = fileTypes["document"].orEmpty()
        val limit = if (type == "application/pdf") 2 * MAX_FILE_BYTES else MAX_FILE_BYTES
        if (!(type == "application/pdf" || type.startsWith("image/")) || file.size > limit) {
            return ex.reply(400, mapOf("code" to "POA_DOCUMENT_NOT_SUPPORTED", "detail" to "This file can't be used as a proof of address."))
        }
        s.documents["proof_of_address"] = file
        submit(ex, s, path)
    }

    /** The text parts and the files of a multipart request; the files' types go to [fileTypes]. */
    internal fun multipart(ex: HttpExchange): Pair<Map<String, String>, Map<String, ByteArray>> {
        fileTypes.clear()
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=").trim('"')
        val reader = MultipartReader(Buffer().write(ex.requestBody.readBytes()), boundary)
        val fields = mutableMapOf<String, String>()
        val files = mutableMapOf<String, ByteArray>()
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = NAME.find(disposition)?.groupValues?.get(1) ?: continue
            if ("filename=" in disposition) {
                files[name] = part.body.readByteArray()
                fileTypes[name] = part.headers["Content-Type"].orEmpty()
            } else {
                fields[name] = part.body.readUtf8()
            }
        }
        return fields to files
    }

    /** The tries and sends left and the times of the next send and of the code's expiry. */
    private fun facts(s: Session) = mapOf(
        "attempts_remaining" to s.codeAttemptsLeft, "sends_remaining" to s.sendsLeft,
        "resend_after" to Instant.ofEpochMilli(s.resendAt).toString(),
        "code_expires_at" to Instant.ofEpochMilli(s.codeExpiresAt).toString(),
    )

    /** The stand-in SMS provider hands every message over at once. */
    private fun deliveryStatus(s: Session) = mapOf(
        "delivery" to s.code?.let { mapOf("status" to "delivered", "channel" to s.channel) },
        "can_retry" to (s.sendsLeft > 0),
        "retry_after_seconds" to ((s.resendAt - System.currentTimeMillis()) / 1000).coerceAtLeast(0),
    )

    private fun recordEvent(ex: HttpExchange, s: Session, sessionId: String) {
        if (sessionId != s.id) return ex.reply(403, detail("The token is not for session $sessionId."))
        val (fields, files) = multipart(ex)
        recorded += Event(sessionId, fields, files.values.firstOrNull())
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
    internal fun stepJson(s: Session) = mapOf(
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
        "geolocation" to mapOf("challenge" to mapOf("nonce" to s.geoNonce), "allow_skip" to (s.settings["allow_skip"] == true)),
    ) + s.settings + kybPending(s)

    /** A submission's answer: the step now current and the session status. */
    internal fun nextStep(s: Session) = mapOf(
        "valid" to true,
        "next_step" to s.currentStep,
        "current_node_id" to nodeId(s),
        "status" to s.status,
        "environment" to environment(s),
        "sandbox_scenario" to s.scenario,
    )

    internal fun detail(message: String) = mapOf("detail" to message)

    internal fun json(bytes: ByteArray): JsonObject =
        JsonParser.parseString(String(bytes)).takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()

    internal fun HttpExchange.query(name: String): String? = requestURI.rawQuery?.split("&")
        ?.map { it.split("=", limit = 2) }
        ?.firstOrNull { it[0] == name }
        ?.getOrNull(1)
        ?.let { URLDecoder.decode(it, "UTF-8") }

    internal fun HttpExchange.reply(code: Int, body: Any) {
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
        internal const val MAX_FILE_BYTES = 10 * 1024 * 1024
        private const val MAX_CODE_ATTEMPTS = 3
        internal const val MAX_SENDS = 3
        private const val CODE_LIFETIME_MS = 10 * 60_000L
        private const val RESEND_WAIT_MS = 30_000L
        private const val DIGITS = "0123456789"
        private const val ALPHANUMERIC = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        private val PHONE = Regex("""\+[1-9]\d{7,14}""")
        private val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[A-Za-z]{2,}""")
        private val FREE_MAIL = setOf("gmail.com", "yahoo.com", "outlook.com", "hotmail.com", "icloud.com", "proton.me")
        private val TERMINAL = setOf("Declined", "Expired", "Abandoned", "Kyc Expired")
        private val BACKEND_ONLY = setOf("AML", "IP_ANALYSIS", "DATABASE_VALIDATION", "KYB_COMPANY_AML")
        private val FACE = setOf("FACE", "LIVENESS", "FACE_MATCH", "AGE_ESTIMATION")
        private val FACE_FAMILY = setOf("FACE_MATCH", "AGE_ESTIMATION")

        /** Step submission endpoints and the steps each one completes. */
        internal val SUBMISSIONS = mapOf(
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
