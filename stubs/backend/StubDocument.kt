// The stub backend's identity-document endpoints (see StubBackend.kt): the OCR upload takes the
// image of each side the session asks for (OCR, then OCR_BACK unless the document has one side),
// checks its App Check (StubAppCheck.kt) and that it is an image (or PDF) of a size the backend
// takes, of a document type and country the session's documents_allowed lists, keeps it and moves
// the step on; the data review takes the user's corrections of the extracted data. A sandbox sample is taken like any upload, in sandbox
// sessions only. The stub has no engine that reads documents: the data it "extracts" is the
// session's ocr_extracted_data setting (reviewed first where ocr_data_review is true), and the
// images its reader would refuse are the first uploads, one per code of the ocr_rejections setting.
// A PDF with an /Encrypt dictionary opens only with the session's pdf_password setting, as the
// stub cannot decrypt one.
package me.didit.stub

import com.sun.net.httpserver.HttpExchange
import java.time.LocalDate

/** What one session's document step holds: the image of each side, refusals used, the data. */
private class DocumentUploads {
    val images = linkedMapOf<String, ByteArray>()
    var rejected = 0
    var reviewPending = false
    var data: Map<String, Any?>? = null
}

private val uploads = mutableMapOf<String, DocumentUploads>()

private fun uploadsOf(s: Session) = uploads.getOrPut(s.id) { DocumentUploads() }

/** The images the session's document step kept, by side ("front", "back"). */
fun StubBackend.documentImages(token: String): Map<String, ByteArray> =
    session(token)?.let { uploadsOf(it).images.toMap() }.orEmpty()

/** The document data the session kept: the extracted data with the user's corrections. */
fun StubBackend.documentData(token: String): Map<String, Any?>? = session(token)?.let { uploadsOf(it).data }

internal fun StubBackend.documentRoute(ex: HttpExchange, path: String, post: Boolean): ((Session) -> Unit)? = when {
    post && path == "/v1/kyc/ocr/" -> { s -> ocr(ex, s, path) }
    post && path == "/v1/kyc/ocr/data-review/" -> { s -> dataReview(ex, s) }
    else -> null
}

private val IMAGE_MAGIC = listOf("FFD8FF", "89504E47", "52494646", "49492A00", "4D4D002A", "25504446")
private val ONE_SIDED = setOf("P")

private fun StubBackend.ocr(ex: HttpExchange, s: Session, path: String) {
    if (s.currentStep !in StubBackend.SUBMISSIONS.getValue(path)) return submit(ex, s, path)
    val state = uploadsOf(s)
    if (state.reviewPending) return ex.reply(400, detail("The extracted data is waiting for review."))
    val (fields, files) = multipart(ex)
    val type = fields["document_type"].orEmpty()
    val image = files["image"] ?: return ex.reply(400, detail("No image was sent."))
    if (!appCheckPasses(ex, s, "capture", "ocr", fields, ocrClaims(fields, files))) return
    val mime = fileTypes["image"].orEmpty()
    val limit = if (mime == "application/pdf") 2 * StubBackend.MAX_FILE_BYTES else StubBackend.MAX_FILE_BYTES
    val head = image.take(4).joinToString("") { "%02X".format(it) }
    @Suppress("UNCHECKED_CAST")
    val allowed = s.settings["documents_allowed"] as Map<String, Map<String, Map<String, Any?>>>?
    val rejections = (s.settings["ocr_rejections"] as List<*>?).orEmpty()
    when {
        fields["sandbox_sample"] != null && !s.sandbox -> return ex.reply(400, detail("Samples are for sandbox sessions only."))
        allowed != null && allowed[fields["country"]]?.get(type)?.let { it["enabled"] != false } != true ->
            return ex.reply(400, detail("DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION"))
        !(mime.startsWith("image/") || mime == "application/pdf") || IMAGE_MAGIC.none { head.startsWith(it) } ->
            return ex.reply(400, detail("Invalid document"))
        image.size > limit -> return ex.reply(400, detail("The file is too large."))
        mime == "application/pdf" && "/Encrypt" in String(image, Charsets.ISO_8859_1) && fields["image_password"] != s.settings["pdf_password"] ->
            return ex.reply(400, detail(if (fields["image_password"] == null) "This PDF is encrypted: its password is required." else "The PDF password is incorrect."))
        state.rejected < rejections.size -> return ex.reply(400, detail(rejections[state.rejected++].toString()))
    }
    val back = s.currentStep == "OCR_BACK"
    state.images[if (back) "back" else "front"] = image
    val twoSided = !back && type !in ONE_SIDED && s.steps.getOrNull(s.done + 1) == "OCR_BACK"
    // A one-sided document needs no back: the OCR_BACK step after it is done with the front.
    if (!back && !twoSided && s.steps.getOrNull(s.done + 1) == "OCR_BACK") advance(s)
    @Suppress("UNCHECKED_CAST")
    val extracted = (s.settings["ocr_extracted_data"] as Map<String, Any?>?).orEmpty()
    if (twoSided) return submit(ex, s, path)
    state.data = extracted
    if (s.settings["ocr_data_review"] != true) return submit(ex, s, path)
    state.reviewPending = true
    ex.reply(200, nextStep(s) + mapOf("data_review_pending" to true, "extracted_data" to extracted))
}

private val REQUIRED_FIELDS = setOf("first_name", "last_name", "document_number")
private val DATE_FIELDS = setOf("date_of_birth", "date_of_issue", "expiration_date")

/** Takes the corrections of a pending review: required fields stay filled and dates are dates. */
private fun StubBackend.dataReview(ex: HttpExchange, s: Session) {
    val state = uploadsOf(s)
    if (!state.reviewPending) return ex.reply(400, detail("No extracted data is waiting for review."))
    val body = json(ex.requestBody.readBytes())
    val corrections = (state.data.orEmpty().keys + REQUIRED_FIELDS + DATE_FIELDS).filter { body.has(it) }
        .associateWith { body.get(it).takeUnless { v -> v.isJsonNull }?.asString }
    val errors = corrections.mapNotNull { (field, value) ->
        when {
            value == null && field in REQUIRED_FIELDS -> field to listOf("This field is required.")
            value != null && field in DATE_FIELDS && runCatching { LocalDate.parse(value) }.isFailure ->
                field to listOf("Enter a date as YYYY-MM-DD.")
            else -> null
        }
    }.toMap()
    if (errors.isNotEmpty()) return ex.reply(400, errors)
    state.data = state.data.orEmpty() + corrections
    state.reviewPending = false
    advance(s)
    ex.reply(200, nextStep(s))
}
