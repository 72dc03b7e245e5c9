// The stub backend's endpoints for the SDK's public calls that run outside a verification session
// (see StubBackend.kt): the bank link API, the investigator pages, transaction evaluation and the
// signals events. None of them carries a Session-Token; each has its own credential. A test (or
// the example) declares the data they serve: a bank link with its banks and their accounts, an
// investigator request or decision, the rules a transaction token is evaluated by, and a
// monitoring token. The bank's own sign-in page is not part of the stub: a test stands in for the
// user finishing there with bankAuthorized, which gives the return link the bank would open.
package me.didit.stub

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import okhttp3.MultipartReader
import okio.Buffer

/** A bank a bank link offers: where it is, which segments it serves and the accounts it holds. */
class LinkBank(
    val id: String, val name: String, val country: String,
    val accounts: List<String>, val segments: List<String> = listOf("personal", "business"),
)

/** An investigator page: its id and the token that opens it. */
class InvestigatorPage(val id: String, val token: String)

/** Rules a transaction token is evaluated by; amounts compare with the transaction's "amount". */
class TransactionRules(
    val blockedParties: Set<String> = emptySet(),
    val declineAbove: Double? = null,
    val reviewAbove: Double? = null,
    /** From this amount on, the sender must prove the wallet is theirs (wallet_ownership). */
    val walletOwnershipFrom: Double? = null,
)

/** A signals event the stub accepted: the monitoring token it came with and its wire JSON. */
class SignalEvent(val token: String, val json: JsonObject)

private class LinkDef(
    val token: String, val customer: String, val appName: String, val banks: List<LinkBank>,
    val pageSize: Int, val askSegment: Boolean, val consentVersion: String,
)

private class LinkRun(val def: LinkDef, val id: String = "link-" + UUID.randomUUID(), val ref: String = "ref-" + UUID.randomUUID()) {
    var step = if (def.askSegment) "segment" else "institution"
    var status = "opened"
    var error: String? = null
    var segment: String? = null
    var bank: LinkBank? = null
    var detail = mapOf<String, Any?>()
    var resumeCode: String? = null
    var appId = ""
}

/** An earlier link of a customer at a bank, which a new link may keep instead of reconnecting. */
private class Connection(val accounts: List<String>, val endsAt: Instant)

private class Investigation(val kind: String, val token: String, val payload: JsonObject)

private class Transaction(val id: String, val token: String, val fields: JsonObject, val status: String, val widgetToken: String?)

private val links = mutableMapOf<String, LinkDef>()
private val runs = mutableMapOf<String, LinkRun>()
private val credentials = mutableMapOf<String, LinkRun>()
private val connections = mutableMapOf<Pair<String, String>, Connection>()
private val investigations = mutableMapOf<String, Investigation>()
private val transactionRules = mutableMapOf<String, TransactionRules>()
private val transactions = mutableMapOf<String, Transaction>()
private val monitoringTokens = mutableSetOf<String>()
private val signals = mutableListOf<SignalEvent>()

private const val LINK = "/v3/bank/link-session/"
private const val CONSENT_DAYS = 90L
private val INVESTIGATOR = Regex("/v3/investigator/public/(requests|decisions)/([^/]+)/(contest/)?")
private val TRANSACTION = Regex("/v1/transactions/(?:([^/]+)/)?")

/** Declares the bank link of [token]: [customer] is who links, [banks] what they can choose from. */
fun StubBackend.bankLink(
    token: String, banks: List<LinkBank>, customer: String = "customer-1", appName: String = "Acme Pay",
    pageSize: Int = 20, askSegment: Boolean = false, consentVersion: String = "2024-01",
) = synchronized(this) { links[token] = LinkDef(token, customer, appName, banks, pageSize, askSegment, consentVersion) }

/**
 * The user finished at the bank of [token]'s link (as the bank's page would report): the link moves
 * on to the accounts, and the return link the bank opens, with its one-use resume code, is returned.
 */
fun StubBackend.bankAuthorized(token: String): String = synchronized(this) {
    val run = checkNotNull(runs[token]) { "The link of $token was never opened" }
    check(run.step == "" && run.status == "connecting") { "The link of $token is not at the bank" }
    run.step = "accounts"
    run.status = "opened"
    val code = "rc-" + UUID.randomUUID()
    run.resumeCode = code
    "${run.appId.ifEmpty { "app" }}://bank/return?didit_resume=$code"
}

/** The step and status the link of [token] is at, e.g. "done" and "completed". */
fun StubBackend.bankLinkState(token: String): Pair<String, String>? = synchronized(this) { runs[token]?.let { it.step to it.status } }

/** Declares an investigator request asking [question]; a reply takes at most [maxFiles] photos. */
fun StubBackend.investigatorRequest(question: String, maxFiles: Int = 3, maxTextLength: Int = 1000, organization: String = "Acme Pay"): InvestigatorPage =
    investigation("request", JsonObject().apply {
        addProperty("status", "open")
        addProperty("can_reply", true)
        addProperty("max_text_length", maxTextLength)
        addProperty("max_files", maxFiles)
        add("messages", JsonParser.parseString(gson.toJson(listOf(mapOf("author" to "agent", "text" to question, "created_at" to Instant.now().toString())))))
        addProperty("language", "en")
        addProperty("organization_name", organization)
        add("copy", JsonParser.parseString(gson.toJson(mapOf("intro" to "Please answer the question below."))))
    })

/** Declares a decision with [outcome] and its [reasons]; it may be contested once while [contestable]. */
fun StubBackend.investigatorDecision(outcome: String, reasons: List<String>, contestable: Boolean = true, organization: String = "Acme Pay"): InvestigatorPage =
    investigation("decision", JsonObject().apply {
        addProperty("outcome", outcome)
        addProperty("automated", true)
        addProperty("decided_at", Instant.now().toString())
        add("principles", gson.toJsonTree(reasons))
        add("what_would_change", gson.toJsonTree(emptyList<String>()))
        addProperty("details_withheld", false)
        addProperty("language", "en")
        addProperty("organization_name", organization)
        add("copy", gson.toJsonTree(mapOf(outcome to "Your verification was $outcome.", "button" to "Ask for a review")))
        add("contest", gson.toJsonTree(mapOf("allowed" to contestable, "contested_at" to null, "max_text_length" to 500)))
    })

/** What the person sent on [page] so far: the request's messages, or the decision's contest. */
fun StubBackend.investigatorPayload(page: InvestigatorPage): JsonObject? = synchronized(this) { investigations[page.id]?.payload?.deepCopy() }

/** Mints a transaction token that is evaluated by [rules]. */
fun StubBackend.transactionToken(rules: TransactionRules): String = synchronized(this) {
    UUID.randomUUID().toString().also { transactionRules[it] = rules }
}

/** Mints a monitoring token that the signals endpoint accepts events with. */
fun StubBackend.monitoringToken(): String = synchronized(this) { ("mon-" + UUID.randomUUID()).also { monitoringTokens += it } }

/** The signals events accepted so far, oldest first. */
fun StubBackend.signalEvents(): List<SignalEvent> = synchronized(this) { signals.toList() }

private fun StubBackend.investigation(kind: String, payload: JsonObject): InvestigatorPage = synchronized(this) {
    val id = UUID.randomUUID().toString()
    val token = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "")
    payload.addProperty("${kind}_id", id)
    investigations[id] = Investigation(kind, token, payload)
    InvestigatorPage(id, token)
}

internal fun StubBackend.publicCallsRoute(ex: HttpExchange, path: String, post: Boolean): ((Session) -> Unit)? = null

internal fun StubBackend.publicCallsOpenRoute(ex: HttpExchange, path: String, post: Boolean): Boolean {
    when {
        path.startsWith(LINK) -> bankLinkCall(ex, path.removePrefix(LINK), post)
        INVESTIGATOR.matches(path) -> investigatorCall(ex, INVESTIGATOR.matchEntire(path)!!, post)
        TRANSACTION.matches(path) -> transactionCall(ex, TRANSACTION.matchEntire(path)!!.groupValues[1], post)
        post && path == "/v1/events/batch/" -> signalsCall(ex)
        else -> return false
    }
    return true
}

// ── bank link ─────────────────────────────────────────────────────────────

private fun StubBackend.linkError(ex: HttpExchange, code: Int, error: String, field: String? = null) =
    ex.reply(code, mapOf("code" to error, "message" to error.replace('_', ' '), "field" to field))

private fun StubBackend.bankLinkCall(ex: HttpExchange, action: String, post: Boolean) {
    val body = if (post) json(ex.requestBody.readBytes()) else JsonObject()
    when {
        post && action == "" -> return redeem(ex, body)
        post && action == "resume/" -> {
            val run = runs.values.firstOrNull { it.resumeCode != null && it.resumeCode == body.get("resume_code")?.asString }
                ?: return linkError(ex, 404, "not_found")
            run.resumeCode = null
            return ex.reply(200, redeemed(run))
        }
    }
    val credential = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("BankLink ")
    val run = credentials[credential] ?: return linkError(ex, 401, "session_invalid")
    val def = run.def
    fun expect(vararg steps: String): Boolean = (run.step in steps && !isFinal(run)).also { if (!it) linkError(ex, 409, "wrong_step") }
    when {
        !post && action == "" -> ex.reply(200, state(run))
        !post && action == "summary/" -> ex.reply(200, summary(run))
        !post && action == "institutions/" -> institutions(ex, run)
        post && action == "segment/" -> if (expect("segment")) {
            val segment = body.get("segment")?.asString
            if (segment != "personal" && segment != "business") return linkError(ex, 400, "invalid_segment", "segment")
            run.segment = segment
            run.step = "institution"
            ex.reply(200, state(run))
        }
        post && action == "institution/" -> if (expect("institution", "review", "bank_start")) {
            val bank = def.banks.firstOrNull { it.id == body.get("institution_id")?.asString && usable(run, it) }
                ?: return linkError(ex, 400, "institution_unavailable", "institution_id")
            run.bank = bank
            run.step = "review"
            run.detail = bankDetail(bank)
            ex.reply(200, mapOf("state" to state(run), "consent" to consent(def)))
        }
        post && action == "consent/" -> if (expect("review")) {
            val bank = run.bank!!
            when {
                body.get("consent_version")?.asString != def.consentVersion -> linkError(ex, 409, "consent_outdated")
                body.get("accepted")?.asBoolean != true -> end(run, "failed", "consent_declined")
                body.get("institution_id")?.asString != bank.id -> linkError(ex, 409, "wrong_institution", "institution_id")
                else -> {
                    val earlier = connections[def.customer to bank.id]?.takeIf { it.endsAt.isAfter(Instant.now()) }
                    run.step = if (earlier != null) "confirm_reuse" else "bank_start"
                    run.detail = bankDetail(bank) + if (earlier == null) emptyMap() else mapOf("existing" to mapOf(
                        "current_ends_at" to earlier.endsAt.toString(), "new_ends_at" to endsAt().toString(),
                        "accounts" to earlier.accounts.map(::account), "scopes" to SCOPES,
                    ))
                }
            }
            if (run.step != "review") ex.reply(200, state(run))
        }
        post && action == "confirm/" -> if (expect("confirm_reuse")) {
            if (body.get("kind")?.asString != "reuse") return linkError(ex, 400, "invalid_kind", "kind")
            val bank = run.bank!!
            if (body.get("accepted")?.asBoolean == true) {
                val earlier = connections.getValue(def.customer to bank.id)
                complete(run, bank, earlier.accounts, reused = true)
            } else {
                run.step = "bank_start"
                run.detail = bankDetail(bank)
            }
            ex.reply(200, state(run))
        }
        post && action == "bank-start/" -> if (expect("bank_start", "")) {
            val bank = run.bank!!
            if (body.get("institution_id")?.asString != bank.id) return linkError(ex, 409, "wrong_institution", "institution_id")
            run.step = ""
            run.status = "connecting"
            // The launch link always points at the reserved .example domain, so no bank page opens
            // from it. The step stays empty with status "connecting" until a test calls
            // bankAuthorized, which stands in for the bank sending the user back.
            ex.reply(200, mapOf(
                "launch" to mapOf("type" to "redirect", "url" to "https://bank.example/authorize?link=${run.ref}", "expires_at" to Instant.now().plusSeconds(600).toString()),
                "state" to state(run),
            ))
        }
        !post && action == "accounts/" -> if (expect("accounts")) {
            ex.reply(200, mapOf("items" to run.bank!!.accounts.map { account(it) + mapOf("selection_token" to "sel-$it", "selected" to true) }, "min_selected" to 1, "reduced" to false))
        }
        post && action == "accounts/select/" -> if (expect("accounts")) {
            val chosen = body.getAsJsonArray("selection_tokens")?.map { it.asString.removePrefix("sel-") }.orEmpty()
            val bank = run.bank!!
            if (chosen.isEmpty() || chosen.any { it !in bank.accounts }) return linkError(ex, 400, "invalid_selection", "selection_tokens")
            connections[def.customer to bank.id] = Connection(chosen, endsAt())
            complete(run, bank, chosen, reused = false)
            ex.reply(200, state(run))
        }
        post && action == "cancel/" -> {
            if (!isFinal(run)) end(run, "cancelled", "user_cancelled")
            ex.reply(200, state(run))
        }
        else -> linkError(ex, 404, "not_found")
    }
}

private fun StubBackend.redeem(ex: HttpExchange, body: JsonObject) {
    val token = body.get("token")?.asString
    val def = links[token] ?: return linkError(ex, 404, "not_found")
    val run = runs.getOrPut(def.token) { LinkRun(def) }
    if (isFinal(run)) {
        return ex.reply(410, mapOf("code" to "link_ended", "link_status" to run.status, "message" to "The link has ended."))
    }
    run.appId = ex.requestHeaders.getFirst("X-Didit-App-Id").orEmpty()
    ex.reply(201, redeemed(run))
}

/** A new credential for [run]; an earlier one stays valid, as the same user may hold both. */
private fun redeemed(run: LinkRun): Map<String, Any?> {
    val credential = "cred-" + UUID.randomUUID()
    credentials[credential] = run
    return mapOf("session" to credential, "idle_timeout" to 900, "link" to summary(run), "link_ref" to run.ref, "contract_version" to 2)
}

private fun summary(run: LinkRun) = mapOf(
    "id" to run.id, "mode" to "connect", "access" to "ongoing", "status" to run.status, "language" to "en",
    "customer" to mapOf("name" to run.def.appName), "consent" to consent(run.def),
    "data" to SCOPES, "consent_days" to CONSENT_DAYS, "segment" to run.segment,
)

private fun state(run: LinkRun) = mapOf(
    "status" to run.status, "step" to run.step, "link_id" to run.id,
    "error" to run.error?.let { mapOf("code" to it) },
    "expires_at" to Instant.now().plusSeconds(900).toString(), "detail" to run.detail,
)

private fun consent(def: LinkDef) = mapOf(
    "version" to def.consentVersion,
    "blocks" to listOf(
        mapOf("id" to "data", "title" to "What ${def.appName} sees", "body" to "Your accounts, balances and transactions."),
        mapOf("id" to "duration", "title" to "For how long", "body" to "$CONSENT_DAYS days, unless you stop sharing earlier."),
    ),
    "regulated_party_line" to null,
)

private fun StubBackend.institutions(ex: HttpExchange, run: LinkRun) {
    val def = run.def
    val country = ex.query("country")
    val q = ex.query("q")?.lowercase()
    val cursor = ex.query("cursor")
    val matching = def.banks.filter { usable(run, it) && (country == null || it.country == country) && (q == null || q in it.name.lowercase()) }
    val start = if (cursor == null) 0 else cursor.removePrefix("p").toIntOrNull()?.takeIf { cursor.startsWith("p") && it <= matching.size }
        ?: return linkError(ex, 400, "invalid_cursor", "cursor")
    val end = minOf(start + def.pageSize, matching.size)
    ex.reply(200, mapOf(
        "items" to matching.subList(start, end).map { mapOf("id" to it.id, "name" to it.name, "country" to it.country, "segments" to it.segments, "selectable" to true) },
        "countries" to def.banks.map { it.country }.distinct(), "query" to q, "total" to matching.size,
        "next_cursor" to if (end < matching.size) "p$end" else null,
    ))
}

private fun usable(run: LinkRun, bank: LinkBank) = run.segment == null || run.segment in bank.segments

private fun isFinal(run: LinkRun) = run.status !in setOf("opened", "connecting")

private fun end(run: LinkRun, status: String, error: String) {
    run.status = status
    run.step = "ended"
    run.error = error
}

private fun complete(run: LinkRun, bank: LinkBank, accounts: List<String>, reused: Boolean) {
    run.status = "completed"
    run.step = "done"
    run.detail = bankDetail(bank) + mapOf(
        "accounts_count" to accounts.size, "ends_at" to connections.getValue(run.def.customer to bank.id).endsAt.toString(),
        "reused" to reused, "access" to "ongoing",
    )
}

private fun bankDetail(bank: LinkBank) = mapOf("institution_id" to bank.id, "institution_name" to bank.name, "institution_country" to bank.country)

/**
 * Every account comes back as a current account in EUR, whatever its bank or country. The mask is
 * the last four characters of the name's hash code, so a negative hash keeps its minus sign: a
 * hash of -123 gives "-123".
 */
private fun account(name: String) = mapOf("name" to name, "type" to "current", "currency" to "EUR", "mask" to name.hashCode().toString().takeLast(4))

private fun endsAt() = Instant.now().plus(CONSENT_DAYS, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS)

private val SCOPES = listOf("accounts", "balances", "transactions")

// ── investigator ──────────────────────────────────────────────────────────

private fun StubBackend.investigatorCall(ex: HttpExchange, match: MatchResult, post: Boolean) {
    val kind = match.groupValues[1].removeSuffix("s")
    val page = investigations[match.groupValues[2]]?.takeIf { it.kind == kind }
        ?: return ex.reply(404, detail("Not found."))
    val payload = page.payload
    if (ex.requestHeaders.getFirst("X-Investigator-${kind.replaceFirstChar(Char::uppercase)}-Token") != page.token) {
        return ex.reply(404, detail("Not found."))
    }
    val contest = match.groupValues[3].isNotEmpty()
    if (!post) return ex.reply(200, payload)
    if (contest != (kind == "decision")) return ex.reply(404, detail("Not found."))
    val parts = parts(ex)
    val text = parts.firstOrNull { it.name == "text" }?.text.orEmpty()
    val files = parts.filter { it.fileName != null }
    if (kind == "request") {
        val maxFiles = payload.get("max_files").asInt
        when {
            !payload.get("can_reply").asBoolean -> return ex.reply(400, detail("This request takes no more replies."))
            text.isEmpty() && files.isEmpty() -> return ex.reply(400, mapOf("text" to listOf("Write a message or add a photo.")))
            text.length > payload.get("max_text_length").asInt -> return ex.reply(400, mapOf("text" to listOf("The message is too long.")))
            files.size > maxFiles -> return ex.reply(400, mapOf("files" to listOf("At most $maxFiles photos.")))
            files.any(::badPhoto) -> return ex.reply(400, mapOf("files" to listOf("Only photos up to 10 MB.")))
        }
        payload.getAsJsonArray("messages").add(gson.toJsonTree(mapOf(
            "author" to "person", "text" to text, "created_at" to Instant.now().toString(),
            "attachments" to files.map { mapOf("name" to it.fileName) },
        )))
        payload.addProperty("can_reply", false)
        payload.addProperty("status", "answered")
    } else {
        val rules = payload.getAsJsonObject("contest")
        when {
            !rules.get("allowed").asBoolean || rules.get("contested_at")?.isJsonNull == false -> return ex.reply(400, detail("This decision can't be contested."))
            text.isBlank() || text.length > rules.get("max_text_length").asInt -> return ex.reply(400, mapOf("text" to listOf("Tell us why you disagree.")))
            files.size > 1 || files.any(::badPhoto) -> return ex.reply(400, mapOf("file" to listOf("One photo up to 10 MB.")))
        }
        rules.addProperty("contested_at", Instant.now().toString())
        rules.addProperty("text", text)
    }
    ex.reply(200, payload)
}

private class Part(val name: String, val fileName: String?, val type: String, val bytes: ByteArray) {
    val text get() = String(bytes)
}

/** Every part of a multipart request in order; a name may repeat, as the reply's "files" does. */
private fun parts(ex: HttpExchange): List<Part> {
    val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=").trim('"')
    val reader = MultipartReader(Buffer().write(ex.requestBody.readBytes()), boundary)
    return generateSequence { reader.nextPart() }.map { part ->
        val disposition = part.headers["Content-Disposition"].orEmpty()
        Part(
            Regex("; name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty(),
            Regex("; filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1),
            part.headers["Content-Type"].orEmpty(), part.body.readByteArray(),
        )
    }.toList()
}

private fun badPhoto(file: Part) = !file.type.startsWith("image/") || file.bytes.size > StubBackend.MAX_FILE_BYTES

// ── transactions ──────────────────────────────────────────────────────────

private fun StubBackend.transactionCall(ex: HttpExchange, id: String, post: Boolean) {
    val token = ex.requestHeaders.getFirst("X-Transaction-Token").orEmpty()
    val rules = transactionRules[token] ?: return ex.reply(401, detail("Invalid transaction token."))
    if (!post) {
        val tx = transactions[id]?.takeIf { it.token == token } ?: return ex.reply(404, detail("Not found."))
        return ex.reply(200, transactionJson(tx))
    }
    if (id.isNotEmpty()) return ex.reply(405, detail("Method not allowed."))
    val fields = json(ex.requestBody.readBytes())
    // A submission is evaluated on the fields it gives: the amount rules apply when it has one.
    val given = fields.get("amount")?.takeIf { !it.isJsonNull }
    if (given != null && !(given.isJsonPrimitive && given.asJsonPrimitive.isNumber)) {
        return ex.reply(400, mapOf("amount" to listOf("A number is required.")))
    }
    val amount = given?.asDouble
    val parties = listOf("sender", "receiver").mapNotNull { fields.get(it)?.let(::party) }
    val status = when {
        parties.any { it in rules.blockedParties } -> "declined"
        amount == null -> "approved"
        rules.declineAbove != null && amount > rules.declineAbove -> "declined"
        rules.walletOwnershipFrom != null && amount >= rules.walletOwnershipFrom -> "action_required"
        rules.reviewAbove != null && amount > rules.reviewAbove -> "in_review"
        else -> "approved"
    }
    val tx = Transaction("tx-" + UUID.randomUUID(), token, fields, status, if (status == "action_required") "wt-" + UUID.randomUUID() else null)
    transactions[tx.id] = tx
    ex.reply(201, transactionJson(tx))
}

/** A party is given as its id, or as an object with an "id" or a "wallet_address". */
private fun party(value: JsonElement): String? = when {
    value.isJsonPrimitive -> value.asString
    value.isJsonObject -> (value.asJsonObject.get("id") ?: value.asJsonObject.get("wallet_address"))?.asString
    else -> null
}

private fun transactionJson(tx: Transaction) = mapOf(
    "transaction_id" to tx.id, "status" to tx.status,
    "action_required" to tx.widgetToken?.let { mapOf("type" to "wallet_ownership", "token" to it) },
)

// ── signals ───────────────────────────────────────────────────────────────

private fun StubBackend.signalsCall(ex: HttpExchange) {
    val token = ex.requestHeaders.getFirst("X-Monitoring-Token").orEmpty()
    if (token !in monitoringTokens) return ex.reply(401, detail("Invalid monitoring token."))
    val events = json(ex.requestBody.readBytes()).getAsJsonArray("events")
        ?: return ex.reply(400, mapOf("events" to listOf("This field is required.")))
    val results = events.mapIndexed { index, event ->
        val wire = event.takeIf { it.isJsonObject }?.asJsonObject
        if (wire == null || wire.get("action_type")?.asString.isNullOrEmpty() || wire.get("event_category") == null) {
            mapOf("index" to index, "outcome" to "rejected", "errors" to mapOf("action_type" to listOf("This field is required.")))
        } else {
            signals += SignalEvent(token, wire)
            mapOf("index" to index, "outcome" to "accepted", "event_uuid" to UUID.randomUUID().toString())
        }
    }
    ex.reply(200, mapOf("results" to results))
}
