// The stub backend's signature endpoints (see StubBackend.kt): the signing session of a SIGNATURE
// step. The documents come from the session's "signature_documents" setting (each an id, a title, a
// page count, its fields and its PDF as "pdf", a Latin-1 string), the rules from "signature_config"
// (level, require_read_to_end, consent_per_document, signer_name, signer_name_required). It keeps
// each document's field values and consent, checks the fields against their validation, sends the
// signing code to the session's inbox (StubBackend.inbox) and checks it, refuses to sign while a
// document is unread, unconsented or misses a required field, and answers the receipt from what was
// kept. It cannot sign: no certificate, no signed PDF, no trust list; "signed" is a record.
package me.didit.stub

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import java.time.Instant
import java.util.UUID
import kotlin.random.Random

/** One document of a signing session, with what the signer did to it. */
private class SignDoc(val spec: Map<String, Any?>) {
    val id = spec["id"] as String
    val pdf = (spec["pdf"] as String).toByteArray(Charsets.ISO_8859_1)
    val sha256 = sha256(pdf)
    @Suppress("UNCHECKED_CAST")
    val fields = spec["fields"] as? List<Map<String, Any?>> ?: emptyList()
    val values = mutableMapOf<String, JsonElement?>()
    var consentedAt: String? = null
    var readToEnd = false
}

/** A session's signing state. */
private class Signing(val docs: List<SignDoc>, val config: Map<String, Any?>) {
    var status = "intro"
    var challenge: String? = null
    var codeExpiresAt = 0L
    var attempts = 0
    var signedAt: String? = null
    var declinedAt: String? = null
    val level = config["level"] as? String ?: "aes"
    val requiresCode = level != "simple"
}

private val signings = mutableMapOf<String, Signing>()
private val DOC_PATH = Regex("/v2/session/signature/documents/([^/]+)/(file|fields|consent)/")
private const val SIGN_CODE_ATTEMPTS = 3
private const val SIGN_CODE_LIFETIME_MS = 10 * 60_000L

internal fun StubBackend.signatureRoute(ex: HttpExchange, path: String, post: Boolean): ((Session) -> Unit)? {
    val doc = DOC_PATH.matchEntire(path)
    if (!path.startsWith("/v2/session/signature/")) return null
    return { s ->
        val g = signing(s)
        when {
            g == null -> ex.reply(400, detail("The session has no signature step."))
            doc != null -> {
                val d = g.docs.firstOrNull { it.id == doc.groupValues[1] }
                when {
                    d == null -> ex.reply(404, detail("Unknown document."))
                    !post && doc.groupValues[2] == "file" -> {
                        ex.responseHeaders.set("Content-Type", "application/pdf")
                        ex.sendResponseHeaders(200, d.pdf.size.toLong())
                        ex.responseBody.write(d.pdf)
                    }
                    post && doc.groupValues[2] == "fields" -> saveFields(ex, s, g, d)
                    post -> consent(ex, s, g, d)
                    else -> ex.reply(405, detail("Method not allowed."))
                }
            }
            !post && path == "/v2/session/signature/" -> ex.reply(200, receipt(s, g))
            !post -> ex.reply(404, detail("Not found."))
            path.endsWith("/code/") -> sendSigningCode(ex, s, g)
            path.endsWith("/sign/") -> sign(ex, s, g)
            path.endsWith("/decline/") -> {
                g.declinedAt = Instant.now().toString()
                g.status = "declined"
                g.challenge = null
                ex.reply(200, receipt(s, g))
            }
            path.endsWith("/reopen/") -> if (g.declinedAt == null) ex.reply(400, detail("Nothing to reopen.")) else {
                g.declinedAt = null
                g.status = "intro"
                g.docs.forEach { it.consentedAt = null }
                ex.reply(200, receipt(s, g))
            }
            path.endsWith("/continue/") -> when {
                g.signedAt == null && g.declinedAt == null -> ex.reply(400, detail("Sign or decline first."))
                else -> {
                    if (g.signedAt == null) s.finalStatus = "Declined"
                    advance(s)
                    ex.reply(200, nextStep(s))
                }
            }
            else -> ex.reply(404, detail("Not found."))
        }
    }
}

private fun StubBackend.signing(s: Session): Signing? {
    @Suppress("UNCHECKED_CAST")
    val docs = s.settings["signature_documents"] as? List<Map<String, Any?>> ?: return null
    @Suppress("UNCHECKED_CAST")
    return signings.getOrPut(s.id) { Signing(docs.map(::SignDoc), s.settings["signature_config"] as? Map<String, Any?> ?: emptyMap()) }
}

/** Stores the sent values of a document's fields after checking each against its field's rules. */
private fun StubBackend.saveFields(ex: HttpExchange, s: Session, g: Signing, d: SignDoc) {
    val body = json(ex.requestBody.readBytes())
    if (body.get("sha256_original")?.asString != d.sha256) return ex.reply(409, detail("The document has changed."))
    for (entry in body.getAsJsonArray("values")) {
        val id = entry.asJsonObject.get("field_id").asString
        val value = entry.asJsonObject.get("value")?.takeUnless { it.isJsonNull }
        val field = d.fields.firstOrNull { it["id"] == id }
            ?: return ex.reply(404, detail("Unknown field.") + mapOf("code" to "signature_field_not_found"))
        if (field["editable"] == false) return ex.reply(400, detail("The field is read-only.") + mapOf("code" to "signature_field_read_only"))
        invalid(field, value)?.let { reason ->
            return ex.reply(400, detail("The value is not valid.") + mapOf("code" to "signature_field_invalid", "reason" to reason, "field_id" to id))
        }
        d.values[id] = value
    }
    ex.reply(200, receipt(s, g))
}

/** Why [value] doesn't fit [field]'s type and validation, or null when it does. */
private fun invalid(field: Map<String, Any?>, value: JsonElement?): String? {
    if (value == null) return null
    @Suppress("UNCHECKED_CAST")
    val rules = field["validation"] as? Map<String, Any?> ?: emptyMap()
    return when (field["type"]) {
        "checkbox" -> "type".takeUnless { value.isJsonPrimitive && value.asJsonPrimitive.isBoolean }
        "signature", "initials" -> {
            val mark = value as? JsonObject ?: return "image"
            when {
                mark.get("image")?.asString.isNullOrEmpty() -> "image"
                mark.get("method")?.asString == "typed" && mark.get("typed_text")?.asString.isNullOrBlank() -> "typed_text"
                else -> null
            }
        }
        "date" -> {
            val day = value.asString
            when {
                !Regex("""\d{4}-\d{2}-\d{2}""").matches(day) -> "not_a_date"
                (rules["min"] as? String)?.let { day < it } == true || (rules["max"] as? String)?.let { day > it } == true -> "out_of_range"
                else -> null
            }
        }
        else -> {
            val text = value.asString.trim()
            val length = text.codePointCount(0, text.length)
            when {
                length < ((rules["min_length"] as? Number)?.toInt() ?: 0) || length > ((rules["max_length"] as? Number)?.toInt() ?: 500) -> "length"
                (rules["pattern"] as? String)?.let { !Regex(it).matches(text) } == true -> "pattern"
                else -> null
            }
        }
    }
}

/** Records that the document was read and agreed to; the session's rules say what must be given. */
private fun StubBackend.consent(ex: HttpExchange, s: Session, g: Signing, d: SignDoc) {
    val body = json(ex.requestBody.readBytes())
    val read = body.get("read_to_end")?.asBoolean == true
    when {
        body.get("sha256_original")?.asString != d.sha256 -> ex.reply(409, detail("The document has changed."))
        g.config["require_read_to_end"] != false && !read -> ex.reply(400, detail("Read the document to the end first.") + mapOf("code" to "signature_read_required"))
        body.get("consent")?.asBoolean != true -> ex.reply(400, detail("Consent is required.") + mapOf("code" to "signature_consent_required"))
        else -> {
            d.readToEnd = read
            d.consentedAt = Instant.now().toString()
            g.status = "review"
            ex.reply(200, receipt(s, g))
        }
    }
}

/** Why the session can't be signed yet (400 with its code), or null. */
private fun StubBackend.unready(ex: HttpExchange, g: Signing): Boolean {
    val missing = g.docs.flatMap { d -> d.fields.filter { required(it) && d.values[it["id"]] == null }.map { it["id"] as String } }
    when {
        g.declinedAt != null -> ex.reply(400, detail("The signature was declined."))
        g.signedAt != null -> ex.reply(400, detail("Already signed."))
        g.docs.any { it.consentedAt == null } ->
            ex.reply(400, detail("Every document needs consent first.") + mapOf("code" to "signature_consent_required"))
        missing.isNotEmpty() -> ex.reply(400, detail("Required fields are missing.") + mapOf("code" to "signature_field_required", "fields" to missing))
        else -> return false
    }
    return true
}

private fun required(field: Map<String, Any?>) = field["required"] as? Boolean ?: (field["type"] == "signature" || field["type"] == "initials")

/** Sends a fresh signing code to the session's inbox. */
private fun StubBackend.sendSigningCode(ex: HttpExchange, s: Session, g: Signing) {
    if (!g.requiresCode) return ex.reply(400, detail("This signature level needs no code."))
    if (unready(ex, g)) return
    s.code = (1..6).map { "0123456789"[Random.nextInt(10)] }.joinToString("")
    g.challenge = UUID.randomUUID().toString()
    g.codeExpiresAt = System.currentTimeMillis() + SIGN_CODE_LIFETIME_MS
    g.attempts = SIGN_CODE_ATTEMPTS
    g.status = "code"
    ex.reply(200, receipt(s, g))
}

/** Signs with the code of the current challenge, or without one at the simple level. */
private fun StubBackend.sign(ex: HttpExchange, s: Session, g: Signing) {
    val body = json(ex.requestBody.readBytes())
    if (unready(ex, g)) return
    if (g.requiresCode) {
        when {
            g.challenge == null || body.get("challenge_id")?.asString != g.challenge -> return ex.reply(400, detail("No code was sent."))
            System.currentTimeMillis() > g.codeExpiresAt -> return ex.reply(410, detail("The code has expired."))
            body.get("code")?.asString != s.code -> {
                g.attempts--
                if (g.attempts == 0) {
                    g.challenge = null
                    s.code = null
                    g.status = "review"
                }
                return ex.reply(400, detail("Wrong code.") + mapOf("code" to "signature_code_invalid", "attempts_remaining" to g.attempts))
            }
        }
    } else {
        val name = body.get("full_name")?.takeUnless { it.isJsonNull }?.asString?.trim().orEmpty()
        if (body.get("electronic_signature_consent")?.asBoolean != true) return ex.reply(400, detail("Consent is required."))
        if (g.config["signer_name_required"] == true && name.length < 2) return ex.reply(400, detail("Enter your name.") + mapOf("code" to "signature_name_required"))
    }
    s.code = null
    g.challenge = null
    g.signedAt = Instant.now().toString()
    g.status = "signed"
    ex.reply(200, receipt(s, g))
}

/** The signing session as the SDK reads it, with each document's fields and what they hold. */
private fun receipt(s: Session, g: Signing) = mapOf(
    "id" to s.id,
    "status" to g.status,
    "level" to g.level,
    "requires_code" to g.requiresCode,
    "signer_name_required" to g.config["signer_name_required"],
    "signer" to mapOf("name" to (g.config["signer_name"] ?: "Alex Doe"), "identity_session_id" to s.id),
    "confirmation" to mapOf("channel" to "email", "destination" to "signer@example.com"),
    "config" to mapOf(
        "signature_require_read_to_end" to (g.config["require_read_to_end"] != false),
        "signature_consent_per_document" to (g.config["consent_per_document"] != false),
        "signature_email_signed_copy" to false,
    ),
    "documents" to g.docs.map { d ->
        mapOf(
            "id" to d.id, "title" to d.spec["title"], "pages" to (d.spec["pages"] ?: 1), "mode" to "fields",
            "consented_at" to d.consentedAt, "sha256_original" to d.sha256,
            "fields" to d.fields.map { f -> f + ("value" to d.values[f["id"]]) },
        )
    },
    "signed_at" to g.signedAt,
    "declined_at" to g.declinedAt,
    "warnings" to listOfNotNull(g.declinedAt?.let { mapOf("code" to "SIGNATURE_DECLINED") }),
    "challenge_id" to g.challenge,
    "attempts_remaining" to g.challenge?.let { g.attempts },
    "code_expires_at" to g.challenge?.let { Instant.ofEpochMilli(g.codeExpiresAt).toString() },
)
