// The stub backend's identity-method endpoints (see StubBackend.kt): ID lookup and digital wallets.
// The identity registries and the wallets are outside services: the lookup searches the records of
// the session's "id_lookup_records" setting (country plus fields), and a wallet is played by the test
// through StubBackend.walletAnswer, as the user's wallet app would answer. A provider's stub-only
// "interaction" setting ("web" by default, "in_app", or "digital_credentials") says how its sign-in
// runs. A digital-credentials provider (the platform's wallet) gets a request with a one-use nonce
// for CREDENTIAL_CLAIMS; the credential the SDK submits must answer that nonce, carry the origin the
// SDK sent at the start and hold every claim. The credential is read as it is: no signature is
// checked, as nothing here holds a wallet issuer's keys.
// ConnectID's participants directory is an outside service too: the stub serves, at
// CONNECT_ID_PARTICIPANTS, the participants a test or the example gives, in the directory's shape.
package me.didit.stub

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import me.didit.sdk.features.idmethods.IdLookupValidators
import me.didit.sdk.features.idmethods.PersonalCodeRule
import me.didit.sdk.models.session.LookupRequestField
import me.didit.sdk.models.session.LookupRequestFieldRaw

/** A lookup or wallet verification the session started: its id, country, state and attempts. */
private class IdCheck(val id: String, val country: String, var outcome: String?, var nextAction: String, val provider: String? = null) {
    var attempts = 0
    var interaction = "web"
    /** The code an in-app wallet shows the user to pick, once the sign-in has started. */
    var code: String? = null
    /** A digital-credentials sign-in's one-use nonce and the app origin the SDK sent. */
    var nonce: String? = null
    var origin: String? = null
}

/** The claims a digital-credentials request asks the wallet for. */
val CREDENTIAL_CLAIMS = listOf("given_name", "family_name", "birth_date")

private val lookups = mutableMapOf<String, IdCheck>()
private val wallets = mutableMapOf<String, IdCheck>()
private var participants: List<Any?> = emptyList()

/** Where the stub serves ConnectID's participants directory (point ApiConfig.connectIdParticipantsOverride here). */
const val CONNECT_ID_PARTICIPANTS = "/connectid/participants"

/** The participants of ConnectID's directory: each with its AuthorisationServers and their certifications. */
var StubBackend.connectIdParticipants: List<Any?>
    get() = synchronized(this) { participants }
    set(value) = synchronized(this) { participants = value }

internal fun StubBackend.idMethodsOpenRoute(ex: HttpExchange, path: String, post: Boolean): Boolean {
    if (post || path != CONNECT_ID_PARTICIPANTS) return false
    ex.reply(200, connectIdParticipants)
    return true
}

/** The authorisation server ids (banks) listed in the directory. */
private fun StubBackend.connectIdServers(): List<String?> = gson.toJsonTree(connectIdParticipants).asJsonArray
    .flatMap { it.asJsonObject.getAsJsonArray("AuthorisationServers") ?: com.google.gson.JsonArray() }
    .map { it.asJsonObject.get("AuthorisationServerId")?.asString }

/** Answers wallet verification [id] as the wallet app does: "verified", "cancelled" or "timeout". */
fun StubBackend.walletAnswer(id: String, outcome: String) = synchronized(this) {
    wallets.getValue(id).apply {
        this.outcome = outcome
        nextAction = if (outcome == "verified") "complete" else "retry"
    }
    Unit
}

/** The wallet verifications started so far, oldest first. */
val StubBackend.walletIds: List<String> get() = synchronized(this) { wallets.keys.toList() }

internal fun StubBackend.idMethodsRoute(ex: HttpExchange, path: String, post: Boolean): ((Session) -> Unit)? = when {
    post && path == "/v1/kyc/id-verification/lookup/" -> { s -> lookup(ex, s) }
    !post && path == "/v1/kyc/id-verification/lookup/status/" -> { s ->
        lookups[s.id]?.let { ex.reply(200, lookupAnswer(s, it)) } ?: ex.reply(404, detail("No lookup for this session."))
    }
    post && path == "/v1/kyc/id-verification/wallet/start/" -> { s -> startWallet(ex, s) }
    !post && path == "/v1/kyc/id-verification/wallet/status/" -> { s -> walletStatus(ex, s, wallets[ex.query("wallet_verification_id")]) }
    post && path == "/v1/kyc/id-verification/wallet/action/" -> { s -> walletAction(ex, s) }
    else -> null
}

/** The country's settings for method [name] ("id_lookup", "wallet") from the session's id_verification_methods. */
private fun StubBackend.method(s: Session, country: String, name: String): JsonObject? =
    gson.toJsonTree(s.settings["id_verification_methods"]).takeIf { it.isJsonObject }?.asJsonObject
        ?.getAsJsonObject(country)?.getAsJsonObject(name)

/**
 * Checks the fields against the country's request fields (required, options, digits, length,
 * pattern, Luhn checksum; trimmed, and uppercased where the format says so) and asks for the
 * selfie where the country needs one, then looks them up: every field equal to a record's is a
 * match, some equal a partial match. A match ends the step; a miss leaves a retry until the
 * attempts run out, then the document route; a lookup after that is refused with 409.
 */
private fun StubBackend.lookup(ex: HttpExchange, s: Session) {
    val body = json(ex.requestBody.readBytes())
    val country = body.get("country")?.asString.orEmpty()
    val config = method(s, country, "id_lookup") ?: return ex.reply(400, detail("ID lookup is not offered for $country."))
    val given = body.getAsJsonObject("fields")?.entrySet()?.associate { it.key to it.value.asString }.orEmpty()
    val max = config.get("max_attempts")?.asInt ?: 3
    val used = lookups[s.id]?.attempts ?: 0
    if (used >= max || lookups[s.id]?.outcome == "match") return ex.reply(409, detail("No lookup attempt is left."))
    if (config.get("needs_selfie")?.asBoolean == true && body.get("selfie")?.asString.isNullOrEmpty()) {
        return ex.reply(400, detail("A selfie is required."))
    }
    val fields = mutableMapOf<String, String>()
    // The backend checks each field by the same rules the SDK's form applies before sending.
    for (raw in gson.fromJson(config.get("request_fields"), Array<LookupRequestFieldRaw>::class.java)) {
        val field = LookupRequestField.from(raw)
        val key = field.key
        val value = given[key].orEmpty().trim().let { if (field.format?.uppercase == true) it.uppercase() else it }
        if (IdLookupValidators.validate(field, value) != null) {
            return ex.reply(400, mapOf("detail" to "Enter a valid $key.", key to listOf("Enter a valid $key.")))
        }
        fields[key] = value
    }
    // Each attempt is a verification of its own; the count goes on from the last one.
    val check = IdCheck(UUID.randomUUID().toString(), country, null, "retry").apply { attempts = used + 1 }
    lookups[s.id] = check
    @Suppress("UNCHECKED_CAST")
    val records = (s.settings["id_lookup_records"] as? List<Map<String, Any?>>).orEmpty()
        .filter { it["country"] == country }.map { it["fields"] as Map<*, *> }
    val equal = { r: Map<*, *> -> r.count { (k, v) -> fields[k] == v } }
    val best = records.maxByOrNull(equal)
    check.outcome = when {
        best != null && equal(best) == best.size -> "match"
        best != null && equal(best) > 0 -> "partial_match"
        else -> "no_match"
    }
    check.nextAction = when {
        check.outcome == "match" -> "complete"
        check.attempts < max -> "retry"
        else -> "fallback_to_document"
    }
    if (check.outcome == "match") finishDocument(s)
    ex.reply(200, lookupAnswer(s, check))
}

/** A verified identity stands for the document: its front and back steps are done. */
private fun StubBackend.finishDocument(s: Session) {
    while (s.currentStep == "OCR" || s.currentStep == "OCR_BACK") advance(s)
}

private fun StubBackend.lookupAnswer(s: Session, c: IdCheck): Map<String, Any?> {
    val max = method(s, c.country, "id_lookup")?.get("max_attempts")?.asInt ?: 3
    val answer = mapOf(
        "verification_id" to c.id, "outcome" to c.outcome, "next_action" to c.nextAction,
        "attempts_used" to c.attempts, "max_attempts" to max,
    )
    return if (c.nextAction == "complete") answer + nextStep(s) else answer
}

/** Starts a wallet sign-in with one of the country's providers; the wallet answers later. */
private fun StubBackend.startWallet(ex: HttpExchange, s: Session) {
    val body = json(ex.requestBody.readBytes())
    val country = body.get("country")?.asString.orEmpty()
    val walletId = body.get("wallet_id")?.asString
    val provider = method(s, country, "wallet")?.getAsJsonArray("providers")?.map { it.asJsonObject }
        ?.firstOrNull { it.get("id")?.asString == walletId }
        ?: return ex.reply(400, detail("Wallet $walletId is not offered for $country."))
    val bank = body.get("authorisation_server_id")?.asString
    if (walletId == "connectid" && bank !in connectIdServers()) return ex.reply(400, detail("Unknown ConnectID bank $bank."))
    val check = IdCheck(UUID.randomUUID().toString(), country, "pending", "wait", walletId)
    check.interaction = provider.get("interaction")?.asString ?: "web"
    wallets[check.id] = check
    val credentials = if (check.interaction != "digital_credentials") null else {
        check.nonce = UUID.randomUUID().toString()
        check.origin = body.get("android_origin")?.asString
        mapOf("request" to mapOf("requests" to listOf(mapOf("protocol" to "openid4vp-v1-unsigned", "data" to mapOf(
            "response_type" to "vp_token", "response_mode" to "dc_api", "nonce" to check.nonce,
            "dcql_query" to mapOf("credentials" to listOf(mapOf(
                "id" to "pid", "format" to "dc+sd-jwt", "claims" to CREDENTIAL_CLAIMS.map { mapOf("path" to listOf(it)) },
            ))),
        )))))
    }
    ex.reply(200, mapOf(
        "wallet_verification_id" to check.id, "provider" to provider, "device" to body.get("device")?.asString,
        "interaction" to check.interaction, "authorize_url" to "$baseUrl/wallet/authorize/${check.id}",
        "digital_credentials" to credentials,
    ))
}

/** The wallet's state; once it has verified the user, the document steps are done and the session moves on. */
private fun StubBackend.walletStatus(ex: HttpExchange, s: Session, c: IdCheck?) {
    c ?: return ex.reply(404, detail("Unknown wallet verification."))
    if (c.outcome == "verified") {
        finishDocument(s)
        return ex.reply(200, nextStep(s))
    }
    ex.reply(200, mapOf(
        "wallet_verification_id" to c.id, "provider" to mapOf("id" to c.provider, "name" to c.provider),
        "outcome" to c.outcome, "next_action" to c.nextAction, "interaction" to c.interaction, "verification_code" to c.code,
    ))
}

/**
 * An in-app wallet's actions: "start" sends the user's personal code (and phone number, for
 * mobile_id) to the wallet, which answers with the code to pick; "continue" asks where it stands;
 * "cancel" ends the sign-in. "submit" hands in a digital credential, checked against its request.
 */
private fun StubBackend.walletAction(ex: HttpExchange, s: Session) {
    val body = json(ex.requestBody.readBytes())
    val c = wallets[body.get("wallet_verification_id")?.asString] ?: return ex.reply(404, detail("Unknown wallet verification."))
    when (body.get("action")?.asString) {
        "start" -> {
            val code = body.get("personal_code")?.asString.orEmpty()
            when {
                c.interaction != "in_app" -> return ex.reply(400, detail("This wallet signs in on the web."))
                !(PersonalCodeRule.of(c.country)?.accepts(code) ?: code.isNotBlank()) ->
                    return ex.reply(400, mapOf("personal_code" to listOf("Enter a valid personal code.")))
                c.provider == "mobile_id" && body.get("phone_number")?.asString.isNullOrBlank() ->
                    return ex.reply(400, mapOf("phone_number" to listOf("Enter your phone number.")))
            }
            c.code = (1000..9999).random().toString()
        }
        "submit" -> {
            val presented = runCatching {
                body.getAsJsonObject("response").getAsJsonObject("data").getAsJsonObject("vp_token").getAsJsonArray("pid")[0].asJsonObject
            }.getOrNull()
            val claims = presented?.getAsJsonObject("claims")
            val nonce = c.nonce.also { c.nonce = null }
            when {
                c.interaction != "digital_credentials" -> return ex.reply(400, detail("This wallet shares no credential."))
                presented == null || nonce == null || presented.get("nonce")?.asString != nonce -> return ex.reply(400, detail("The credential does not answer this request."))
                presented.get("origin")?.takeUnless { it.isJsonNull }?.asString != c.origin -> return ex.reply(400, detail("The credential was shared with another app."))
                CREDENTIAL_CLAIMS.any { claims?.get(it)?.asString.isNullOrBlank() } -> return ex.reply(400, detail("The credential lacks a requested claim."))
            }
            c.outcome = "verified"
            finishDocument(s)
            return ex.reply(200, nextStep(s))
        }
        "cancel" -> if (c.outcome == "pending") {
            c.outcome = "cancelled"
            c.nextAction = "retry"
        }
        "continue" -> if (c.outcome == "verified") {
            finishDocument(s)
            return ex.reply(200, nextStep(s))
        }
    }
    ex.reply(200, mapOf("outcome" to c.outcome, "completed" to (c.outcome != "pending"), "verification_code" to c.code))
}
