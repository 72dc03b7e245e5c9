// The stub backend's App Check (see StubBackend.kt): one-use challenges, per session and purpose,
// and the check of what an upload or the liveness hand-off sends back with one. The token must
// name the app (app_check_app_id) and be bound to the digest the stub computes from the request
// itself over that challenge, line by line as the SDK's AppCheckDigest lays them out. The token is
// read as the Play Integrity stand-in writes it (base64 JSON): no signature is checked, as nothing
// here holds Google's keys. A mismatch, or a challenge that is unknown, used, or of another session
// or purpose, is refused with app_check_challenge_invalid, which the SDK answers by sending once
// more with a new challenge. A request without a token (its app_check_error says why) is taken.
package me.didit.stub

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

private class Challenge(val sessionId: String, val purpose: String, var used: Boolean = false)

private val challenges = mutableMapOf<String, Challenge>()
private val outcomes = mutableMapOf<String, MutableList<String>>()

/** What became of the App Check of each of the session's uploads, oldest first: "verified", "refused", or the error it carried. */
fun StubBackend.appChecks(token: String): List<String> = synchronized(this) {
    session(token)?.let { outcomes[it.id]?.toList() }.orEmpty()
}

internal fun StubBackend.appCheckChallenge(ex: HttpExchange, s: Session) {
    val purpose = json(ex.requestBody.readBytes()).get("purpose")?.asString
    if (purpose.isNullOrBlank()) return ex.reply(400, detail("purpose is required."))
    val challenge = UUID.randomUUID().toString()
    challenges[challenge] = Challenge(s.id, purpose)
    ex.reply(200, mapOf("challenge" to challenge))
}

/**
 * Checks the App Check of a request whose challenge was asked for [purpose]: [fields] hold its
 * app_check_* values, [digestPurpose] and [claims] the digest's purpose line and claim lines.
 * When it is refused, the refusal is sent and the answer is false.
 */
internal fun StubBackend.appCheckPasses(
    ex: HttpExchange, s: Session, purpose: String, digestPurpose: String, fields: Map<String, String>, claims: List<String>,
): Boolean {
    val kept = outcomes.getOrPut(s.id) { mutableListOf() }
    val token = fields["app_check_token"] ?: return true.also { kept += fields["app_check_error"] ?: "omitted" }
    val value = fields["app_check_challenge"].orEmpty()
    val challenge = challenges[value]
    val details = runCatching {
        JsonParser.parseString(String(Base64.getUrlDecoder().decode(token))).asJsonObject.getAsJsonObject("requestDetails")
    }.getOrNull()
    val digest = sha256((listOf("didit-app-check/1", digestPurpose, value, s.token) + claims).joinToString("\n").toByteArray())
    val passes = challenge != null && !challenge.used && challenge.sessionId == s.id && challenge.purpose == purpose &&
        details?.get("requestPackageName")?.asString == fields["app_check_app_id"] && details?.get("requestHash")?.asString == digest
    challenge?.used = true
    kept += if (passes) "verified" else "refused"
    if (!passes) ex.reply(400, mapOf("code" to "app_check_challenge_invalid", "detail" to "The App Check does not match this request."))
    return passes
}

/** The claims of an ID document upload: image, both videos, capture method, the no-video flag and the integrity block. */
internal fun ocrClaims(fields: Map<String, String>, files: Map<String, ByteArray>) = listOf(
    sha256(files.getValue("image")), files["video_0"]?.let(::sha256).orEmpty(), files["video_1"]?.let(::sha256).orEmpty(),
    fields["capture_method"].orEmpty(), (fields["video_recording_unavailable"] == "true").toString(),
) + listOfNotNull(fields["capture_integrity"]?.let { sha256(it.toByteArray()) })

/** The claims of a selfie upload: image, front image, both videos, two empty slots and the integrity block. */
internal fun selfieClaims(fields: Map<String, String>, files: Map<String, ByteArray>) = listOf(
    sha256(files.getValue("image")), files["image_front_camera"]?.let(::sha256).orEmpty(),
    files["video_0"]?.let(::sha256).orEmpty(), files["video_1"]?.let(::sha256).orEmpty(), "", "",
    fields["capture_integrity"]?.let { sha256(it.toByteArray()) }.orEmpty(),
)

internal fun sha256(data: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }
