// The stub backend's bank endpoints (see StubBackend.kt). The banks and the aggregator that
// connects to them are outside services; the stub stands in for them with the banks and accounts
// of the session's "bank_verification" setting: {"reference_name", "allow_skip", "max_attempts",
// "fallbacks", "account_lookup" (countries), "banks": [{"id", "name", "country", "login"
// ("credentials" or "redirect"), "username", "password", "down", "accounts": [{"id", "name",
// "number", "routing", "holder"}]}]}. It searches those banks, checks a login and micro-deposit
// amounts against them, compares the chosen account's holder with the reference name, and walks
// each verification through its states (pending, connected, then the holder check; a pending
// connection times out). A redirect goes to the bank's sign-in page, a second local server, which
// answers an approval with a redirect to the app's return link. It cannot reach a real bank, read
// a statement (one is checked by type and size and kept) or wait days for deposits: they arrive
// at once and a test reads them with bankDeposits.
package me.didit.stub

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.math.BigDecimal
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.Normalizer
import java.util.UUID
import kotlin.random.Random

private const val BASE = "/v2/session/bank-verification/"
private const val TIMEOUT_MINUTES = 15
private val ACTION = Regex("$BASE([^/]+)/(status|cancel|submit-credentials|select-account|submit-account|confirm-holder|microdeposits/verify)/")
private val CREDENTIAL_FIELDS = listOf(
    mapOf("key" to "username", "kind" to "text", "label" to "Username"),
    mapOf("key" to "password", "kind" to "password", "label" to "Password"),
)
private val STATEMENT_TYPES = setOf("application/pdf", "image/jpeg", "image/png")

/** One bank verification: its route, the bank and account it reached, and where it stands. */
private class Run(val id: String, val sessionId: String, val method: String, val bank: JsonObject?, val returnUrl: String?) {
    var status = "pending"
    var reason: String? = null
    var next = "wait"
    var account: JsonObject? = null
    var ownership: String? = null
    var closeMatch: Map<String, String?>? = null
    var amounts: List<BigDecimal>? = null
    var amountTries = 3
    var completion: Map<String, Any?>? = null
    var deadline = System.currentTimeMillis() + TIMEOUT_MINUTES * 60_000L

    fun fail(status: String, reason: String) {
        this.status = status
        this.reason = reason
        next = "retry"
    }

    /** A connection still waiting on the user runs out once its time has passed. */
    fun tick() {
        if (status == "pending" && next in setOf("wait", "submit_credentials", "submit_account") &&
            System.currentTimeMillis() > deadline
        ) fail("timeout", "TIMEOUT")
    }
}

/** Verifications by id; the per-session state of this file, guarded by itself. */
private val runs = linkedMapOf<String, Run>()
/** Verifications started, by session id. */
private val starts = mutableMapOf<String, Int>()

/** The banks' sign-in pages: an outside service, one local server for the whole run. */
private val portal: HttpServer by lazy {
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/authorize/") { ex ->
            runCatching { synchronized(runs) { signIn(ex) } }
            ex.close()
        }
        start()
    }
}

internal fun StubBackend.bankRoute(ex: HttpExchange, path: String, post: Boolean): ((Session) -> Unit)? {
    val action = ACTION.matchEntire(path)
    val handler: (Session) -> Unit = when {
        !post && path == BASE + "config/" -> { s -> onStep(ex, s) { ex.reply(200, bankConfig(settings(s))) } }
        !post && path == BASE + "institutions/" -> { s -> onStep(ex, s) { institutions(ex, settings(s)) } }
        post && path == BASE + "start/" -> { s -> onStep(ex, s) { startBank(ex, s) } }
        post && path == BASE + "continue/" -> { s ->
            onStep(ex, s) {
                if (!settings(s).bool("allow_skip")) return@onStep ex.reply(403, detail("The bank step can't be skipped."))
                advance(s)
                ex.reply(200, nextStep(s))
            }
        }
        post && path == BASE + "microdeposits/" -> { s -> onStep(ex, s) { sendDeposits(ex, s) } }
        post && path == BASE + "statement/" -> { s -> onStep(ex, s) { statement(ex, s) } }
        action != null -> { s -> verification(ex, s, action.groupValues[1], action.groupValues[2]) }
        else -> return null
    }
    return { s -> synchronized(runs) { handler(s) } }
}

/** The micro-deposit amounts last sent for the session, as the account's statement shows them. */
fun StubBackend.bankDeposits(token: String): List<String> {
    val id = session(token)?.id
    return synchronized(runs) {
        runs.values.lastOrNull { it.sessionId == id && it.amounts != null }?.amounts.orEmpty().map { it.toPlainString() }
    }
}

/** Lets the session's pending bank connections run out of time now, as if the timeout had passed. */
fun StubBackend.expireBankConnections(token: String) {
    val id = session(token)?.id
    synchronized(runs) { runs.values.filter { it.sessionId == id }.forEach { it.deadline = 0 } }
}

/** Once the session has left the bank step, every step call gets the step it is at now. */
private fun StubBackend.onStep(ex: HttpExchange, s: Session, action: () -> Unit) =
    if (s.currentStep != "BANK_VERIFICATION") ex.reply(200, nextStep(s)) else action()

private fun StubBackend.settings(s: Session): JsonObject =
    gson.toJsonTree(s.settings["bank_verification"] ?: emptyMap<String, Any>()).asJsonObject

private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
private fun JsonObject.bool(key: String) = get(key)?.takeIf { it.isJsonPrimitive }?.asBoolean == true
private fun JsonObject.list(key: String): List<JsonObject> = getAsJsonArray(key)?.map { it.asJsonObject }.orEmpty()
private fun JsonObject.strings(key: String): List<String> = getAsJsonArray(key)?.map { it.asString }.orEmpty()
private fun maxAttempts(cfg: JsonObject) = cfg.get("max_attempts")?.asInt ?: 3
private fun mask(account: JsonObject) = "****" + account.str("number").orEmpty().takeLast(4)

/** Lower case without accents, so "García" is found by "garcia". */
private fun fold(text: String?) = Normalizer.normalize(text.orEmpty(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()
private fun words(name: String?) = fold(name).split(Regex("\\P{L}+")).filter { it.isNotEmpty() }.toSet()
private fun number(text: String?) = text?.filterNot { it.isWhitespace() || it == '-' }?.uppercase()

private fun bankConfig(cfg: JsonObject): Map<String, Any?> {
    val banks = cfg.list("banks")
    val lookup = cfg.strings("account_lookup")
    val countries = (banks.mapNotNull { it.str("country") } + lookup).distinct()
    return mapOf(
        "countries" to countries,
        "scopes" to mapOf("ownership" to true),
        "allow_skip" to cfg.bool("allow_skip"),
        "max_attempts" to maxAttempts(cfg),
        "connection_timeout_minutes" to TIMEOUT_MINUTES,
        "show_match_result" to true,
        "reference_name" to cfg.str("reference_name"),
        "country_details" to countries.map { country ->
            val local = banks.filter { it.str("country") == country }
            mapOf(
                "country" to country, "institution_count" to local.size,
                "methods" to listOfNotNull("open_banking".takeIf { local.isNotEmpty() }, "account_lookup".takeIf { country in lookup }),
                "credential_login" to local.any { it.str("login") == "credentials" },
                "fallbacks" to cfg.strings("fallbacks"),
            )
        },
    )
}

/** The banks of a country, or those whose name holds the query, in every country. */
private fun StubBackend.institutions(ex: HttpExchange, cfg: JsonObject) {
    val country = ex.query("country")?.uppercase()
    val query = ex.query("q")?.let(::fold)?.trim()
    val found = cfg.list("banks").filter {
        (country == null || it.str("country") == country) && (query == null || query in fold(it.str("name")))
    }
    ex.reply(200, mapOf("institutions" to found.map {
        mapOf(
            "institution_id" to it.str("id"), "name" to it.str("name"), "country" to it.str("country"),
            "status" to if (it.bool("down")) "down" else "up", "collects_credentials" to (it.str("login") == "credentials"),
        )
    }))
}

private fun StubBackend.startBank(ex: HttpExchange, s: Session) {
    val body = json(ex.requestBody.readBytes())
    val cfg = settings(s)
    val lookup = body.str("method") == "account_lookup"
    val bank = cfg.list("banks").firstOrNull { it.str("id") == body.str("institution_id") }
    val used = starts[s.id] ?: 0
    val refusal = when {
        used >= maxAttempts(cfg) -> "attempts_exhausted"
        lookup -> "method_not_available".takeIf { body.str("country") !in cfg.strings("account_lookup") }
        bank == null -> "institution_unknown"
        bank.bool("down") -> "institution_down"
        else -> null
    }
    if (refusal != null) return ex.reply(400, mapOf("code" to refusal, "detail" to "The bank verification can't start."))
    starts[s.id] = used + 1
    val run = Run(UUID.randomUUID().toString(), s.id, if (lookup) "account_lookup" else "open_banking", bank, body.str("return_url"))
    runs[run.id] = run
    run.next = when {
        lookup -> "submit_account"
        bank?.str("login") == "credentials" -> "submit_credentials"
        else -> "wait"
    }
    ex.reply(200, mapOf("bank_verification_id" to run.id) + when (run.next) {
        "submit_account" -> mapOf("account_fields" to listOf("iban"))
        "submit_credentials" -> mapOf("launcher" to mapOf("type" to "credential_form"), "credential_fields" to CREDENTIAL_FIELDS)
        else -> mapOf("launcher" to mapOf("type" to "redirect", "url" to "http://127.0.0.1:${portal.address.port}/authorize/${run.id}"))
    })
}

/** The bank's sign-in page: a right login or a refusal sends the browser back to the app's return link. */
private fun signIn(ex: HttpExchange) {
    val run = runs[ex.requestURI.path.removePrefix("/authorize/").trim('/')]?.also { it.tick() }
    val form = String(ex.requestBody.readBytes()).split("&").filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val page = """<form method="post"><input name="username"><input name="password" type="password">""" +
        """<button>Sign in</button><button name="decision" value="deny">Cancel</button></form>"""
    val (code, html) = when {
        run == null || run.status != "pending" -> 410 to "This sign-in link is no longer valid."
        ex.requestMethod != "POST" -> 200 to page
        form["decision"] == "deny" -> run.fail("cancelled", "CONSENT_DENIED").let { 302 to "" }
        form["username"] == run.bank?.str("username") && form["password"] == run.bank?.str("password") ->
            run.apply { status = "connected"; next = "select_account" }.let { 302 to "" }
        else -> 401 to "Wrong username or password.$page"
    }
    if (code == 302) {
        val url = run!!.returnUrl.orEmpty()
        ex.responseHeaders.set("Location", url + (if ('?' in url) "&" else "?") + "bank_verification_id=${run.id}")
        return ex.sendResponseHeaders(302, -1)
    }
    val bytes = html.toByteArray()
    ex.responseHeaders.set("Content-Type", "text/html")
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.write(bytes)
}

/** The calls on one verification; each answers with its state, as the status call does. */
private fun StubBackend.verification(ex: HttpExchange, s: Session, id: String, action: String) {
    val run = runs[id]?.takeIf { it.sessionId == s.id } ?: return ex.reply(404, detail("No bank verification $id."))
    run.tick()
    val body = if (ex.requestMethod == "POST") json(ex.requestBody.readBytes()) else JsonObject()
    val due = mapOf(
        "submit-credentials" to "submit_credentials", "select-account" to "select_account", "submit-account" to "submit_account",
        "confirm-holder" to "confirm_holder", "microdeposits/verify" to "enter_amounts",
    )[action]
    if (due != null && run.next != due || action == "cancel" && run.completion != null) {
        return ex.reply(409, detail("The bank verification is ${run.status} and waits for ${run.next}."))
    }
    when (action) {
        "cancel" -> run.fail("cancelled", "USER_CANCELLED")
        "submit-credentials" -> {
            val given = body.getAsJsonObject("credentials") ?: JsonObject()
            val missing = listOf("username", "password").firstOrNull { given.str(it).isNullOrEmpty() }
            if (missing != null) return ex.reply(400, mapOf("field" to missing, "reason" to "required", "detail" to "Enter the $missing."))
            if (given.str("username") == run.bank?.str("username") && given.str("password") == run.bank?.str("password")) {
                run.status = "connected"
                run.next = "select_account"
            } else {
                run.fail("failed", "BANK_AUTH_FAILED")
            }
        }
        "select-account" -> {
            val account = run.bank?.list("accounts")?.firstOrNull { it.str("id") == body.str("account_id") }
                ?: return ex.reply(400, detail("Unknown account ${body.str("account_id")}."))
            checkHolder(s, run, account)
        }
        "submit-account" -> {
            val account = settings(s).list("banks").flatMap { it.list("accounts") }
                .firstOrNull { number(it.str("number")) == number(body.str("iban")) }
            if (account == null) run.fail("failed", "ACCOUNT_NOT_FOUND") else checkHolder(s, run.apply { status = "connected" }, account)
        }
        "confirm-holder" -> if (body.get("confirmed")?.asBoolean == true) {
            finish(s, run)
        } else {
            run.closeMatch = null
            run.ownership = "no_match"
            run.next = "retry"
        }
        "microdeposits/verify" -> {
            val given = body.getAsJsonArray("amounts")?.map { it.asBigDecimal }.orEmpty().sorted()
            val sent = run.amounts.orEmpty().sorted()
            if (given.size == sent.size && given.zip(sent).all { (a, b) -> a.compareTo(b) == 0 }) {
                checkHolder(s, run.apply { status = "connected" }, run.account!!)
            } else {
                run.amountTries--
                if (run.amountTries == 0) run.fail("failed", "MICRODEPOSIT_AMOUNTS_INCORRECT")
                return ex.reply(400, statusJson(s, run) + mapOf("code" to "microdeposit_amounts_incorrect"))
            }
        }
    }
    ex.reply(200, statusJson(s, run))
}

/**
 * Compares the account's holder with the session's reference name, word by word without case or
 * accents: the same words match, one name holding all the other's words asks the user to confirm.
 */
private fun StubBackend.checkHolder(s: Session, run: Run, account: JsonObject) {
    val reference = settings(s).str("reference_name")
    val holder = words(account.str("holder"))
    val expected = words(reference)
    run.account = account
    when {
        holder.isNotEmpty() && holder == expected -> finish(s, run)
        holder.isNotEmpty() && expected.isNotEmpty() && (holder.containsAll(expected) || expected.containsAll(holder)) -> {
            run.next = "confirm_holder"
            run.closeMatch = mapOf("holder_name" to account.str("holder"), "reference_name" to reference)
        }
        else -> {
            run.ownership = "no_match"
            run.next = "retry"
        }
    }
}

/** The account is the user's: the step is done and every later answer carries the next step. */
private fun StubBackend.finish(s: Session, run: Run) {
    run.ownership = "match"
    run.closeMatch = null
    run.next = "complete"
    advance(s)
    run.completion = nextStep(s)
}

/** Sends two deposits of under a unit to an account one of the banks holds. */
private fun StubBackend.sendDeposits(ex: HttpExchange, s: Session) {
    val body = json(ex.requestBody.readBytes())
    val cfg = settings(s)
    if ("microdeposits" !in cfg.strings("fallbacks")) return ex.reply(400, mapOf("code" to "method_not_available", "detail" to "Deposits are not offered."))
    val account = cfg.list("banks").flatMap { it.list("accounts") }.firstOrNull {
        number(it.str("number")) == number(body.str("iban") ?: body.str("account_number")) &&
            (body.str("iban") != null || number(it.str("routing")) == number(body.str("routing_number")))
    } ?: return ex.reply(400, mapOf("code" to "account_not_found", "detail" to "No bank holds this account."))
    val run = Run(UUID.randomUUID().toString(), s.id, "microdeposits", null, null)
    runs[run.id] = run
    run.account = account
    run.amounts = List(2) { BigDecimal(Random.nextInt(1, 100)).movePointLeft(2) }
    run.next = "enter_amounts"
    ex.reply(200, statusJson(s, run))
}

/** Keeps a statement of an accepted type and size; a person reviews it later, so the step moves on. */
private fun StubBackend.statement(ex: HttpExchange, s: Session) {
    if ("statement" !in settings(s).strings("fallbacks")) return ex.reply(400, mapOf("code" to "method_not_available", "detail" to "Statements are not offered."))
    val file = multipart(ex).second["document"]
    val type = fileTypes["document"]
    val limit = if (type == "application/pdf") 50 * 1024 * 1024 else 6 * 1024 * 1024
    if (file == null || file.isEmpty() || type !in STATEMENT_TYPES || file.size > limit) {
        return ex.reply(400, mapOf("code" to "validation_failed", "detail" to "This file can't be used as a bank statement."))
    }
    s.documents["bank_statement"] = file
    val run = Run(UUID.randomUUID().toString(), s.id, "statement", null, null)
    runs[run.id] = run
    advance(s)
    run.next = "complete"
    run.completion = nextStep(s)
    ex.reply(200, statusJson(s, run))
}

private fun StubBackend.statusJson(s: Session, run: Run): Map<String, Any?> = mapOf(
    "bank_verification_id" to run.id,
    "connection" to mapOf("status" to run.status, "reason_code" to run.reason, "method" to run.method),
    "ownership" to mapOf("result" to run.ownership, "account_mask" to run.account?.let(::mask)),
    "accounts_for_selection" to run.bank?.list("accounts")?.takeIf { run.next == "select_account" }
        ?.map { mapOf("account_id" to it.str("id"), "name" to it.str("name"), "mask" to mask(it)) },
    "next_action" to run.next,
    "attempts_used" to (starts[s.id] ?: 0),
    "max_attempts" to maxAttempts(settings(s)),
    "close_match" to run.closeMatch,
    "microdeposits" to run.account?.takeIf { run.amounts != null }?.let { mapOf("account_mask" to mask(it), "attempts_left" to run.amountTries) },
    "credential_fields" to CREDENTIAL_FIELDS.takeIf { run.next == "submit_credentials" },
) + run.completion.orEmpty()
