// The stub backend's face endpoints (see StubBackend.kt): the selfie upload of the face steps
// (FACE, LIVENESS, FACE_MATCH, AGE_ESTIMATION), the biometric consent asked before them (the
// session's "biometric_consent" setting, e.g. mapOf("required" to true)) and the one-time hand-off
// id of the active-liveness page, both checked against their App Check (StubAppCheck.kt). A selfie
// must be a JPEG image part with the locale and the capture-integrity fields the SDK sends; it is
// kept (faces(token)) and the step moves on. The session's "face_rejections" setting makes that
// many first uploads come back rejected with LOW_FACE_QUALITY, as a backend that finds the face
// unusable answers. The stub has no engine that looks at a face: it never judges liveness, a match
// or an age, and the consent it records does not change the session's "biometric_consent" setting
// that the current-step call reports.
package me.didit.stub

import com.sun.net.httpserver.HttpExchange
import java.util.UUID

private val selfies = mutableMapOf<String, MutableList<ByteArray>>()
private val consents = mutableMapOf<String, String>()

/** The selfies the session accepted or refused, oldest first. */
fun StubBackend.faces(token: String): List<ByteArray> = synchronized(this) {
    session(token)?.let { selfies[it.id]?.toList() }.orEmpty()
}

/** The biometric consent decision the session recorded, if any. */
fun StubBackend.consent(token: String): String? = synchronized(this) { session(token)?.let { consents[it.id] } }

internal fun StubBackend.faceRoute(ex: HttpExchange, path: String, post: Boolean): ((Session) -> Unit)? = when {
    post && path == "/v1/face/analyze/" -> { s -> analyze(ex, s, path) }
    post && path == "/v1/session/biometric-consent/" -> { s -> biometricConsent(ex, s) }
    post && path == "/v1/session/app-check/liveness-handoff/" -> { s -> handoff(ex, s) }
    else -> null
}

private fun StubBackend.analyze(ex: HttpExchange, s: Session, path: String) {
    if (s.currentStep !in StubBackend.SUBMISSIONS.getValue(path)) return submit(ex, s, path)
    val (fields, files) = multipart(ex)
    val image = files["image"]
    val problem = when {
        image == null -> "No image was sent."
        fileTypes["image"] != "image/jpeg" || image.size < 4 || image[0] != 0xFF.toByte() || image[1] != 0xD8.toByte() ->
            "The image must be a JPEG."
        fields["locale"].isNullOrBlank() -> "locale is required."
        fields["capture_integrity"].isNullOrBlank() -> "capture_integrity is required."
        else -> null
    }
    if (problem != null) return ex.reply(400, detail(problem))
    if (!appCheckPasses(ex, s, "selfie", "selfie", fields, selfieClaims(fields, files))) return
    val kept = selfies.getOrPut(s.id) { mutableListOf() }
    kept += image!!
    val rejections = (s.settings["face_rejections"] as? Number)?.toInt() ?: 0
    if (kept.size <= rejections) {
        val answer = detail("The face could not be used.") + mapOf(
            "feedback_codes" to listOf("LOW_FACE_QUALITY"), "attempts_remaining" to rejections - kept.size + 1,
        )
        ex.requestHeaders.getFirst("Idempotency-Key")?.let {
            s.lastSubmission = mapOf("id" to it, "outcome" to "rejected", "status_code" to 400, "response" to answer)
        }
        return ex.reply(400, answer)
    }
    submit(ex, s, path)
}

/** Records a consent decision; a refusal ends the session declined, as the SDK's flow expects. */
private fun StubBackend.biometricConsent(ex: HttpExchange, s: Session) {
    val body = json(ex.requestBody.readBytes())
    val decision = body.get("decision")?.asString
    when {
        decision != "given" && decision != "declined" -> return ex.reply(400, detail("decision must be given or declined."))
        body.get("text_version")?.asString.isNullOrBlank() || body.get("text_hash")?.asString.isNullOrBlank() ->
            return ex.reply(400, detail("text_version and text_hash are required."))
        s.currentStep !in FACE_STEPS -> return ex.reply(400, detail("No biometric consent is due at step ${s.currentStep}."))
    }
    consents[s.id] = decision!!
    if (decision == "declined") {
        s.finalStatus = "Declined"
        s.status = "Declined"
        s.done = s.steps.size
        return ex.reply(200, nextStep(s))
    }
    ex.reply(200, mapOf("biometric_consent" to mapOf("required" to true, "status" to decision), "status" to s.status))
}

/** A one-time id the active-liveness page is opened with. */
private fun StubBackend.handoff(ex: HttpExchange, s: Session) {
    val body = json(ex.requestBody.readBytes())
    val integrity = body.get("capture_integrity")?.asString
    if (integrity.isNullOrBlank()) return ex.reply(400, detail("capture_integrity is required."))
    val fields = body.entrySet().associate { it.key to it.value.asString }
    if (!appCheckPasses(ex, s, "liveness_handoff", "liveness_handoff", fields, listOf(sha256(integrity.toByteArray())))) return
    ex.reply(201, mapOf("handoff_id" to UUID.randomUUID().toString()))
}

private val FACE_STEPS = setOf("FACE", "LIVENESS", "FACE_MATCH", "AGE_ESTIMATION")
