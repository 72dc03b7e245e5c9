package me.didit.sdk.features.signature

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.SessionJsonClient
import me.didit.sdk.features.signature.SignatureTransport.Signer
import me.didit.sdk.models.NextStepResponse
import okhttp3.Request
import okhttp3.Response

/**
 * Talks to the session-scoped signature endpoints. Every request carries the signer's session token, the
 * signer's id as `signer_session_id` and the `X-Didit-Signature-Fields` header.
 */
internal object SignatureApi : SignatureTransport {

    /** Interval between status polls while signing, in milliseconds. */
    const val SIGNING_POLL_MS = 2_000L

    /** Signer capacity under which the company name is shown. */
    private const val CAPACITY_COMPANY = "company"

    /** Trusted-list reason given for signatures made against the sandbox. */
    private const val TRUSTED_LIST_SANDBOX = "sandbox"

    /** `sent_by` value of a confirmation sent by the qualified provider. */
    private const val SENT_BY_PROVIDER = "qualified_provider"

    /** Key carrying the signer's id in every request. */
    private const val SIGNER = "signer_session_id"

    /** Signature level that needs no confirmation code unless the server says otherwise. */
    private const val LEVEL_SIMPLE = "simple"

    /** Qualified electronic signature level. */
    const val LEVEL_QUALIFIED = "qes"

    /** Warning that accompanies a decline. */
    private const val WARNING_DECLINED = "SIGNATURE_DECLINED"

    /** Warning that a document was changed. */
    private const val WARNING_DOCUMENT_CHANGED = "SIGNATURE_DOCUMENT_CHANGED"

    /** Code channel delivered by SMS. */
    private const val CHANNEL_SMS = "sms"

    /** Source format of documents converted from Word. */
    private const val FORMAT_WORD = "docx"

    /**
     * One Gson instance is shared across all calls. Gson is safe for concurrent use.
     */
    private val gson = Gson()

    override suspend fun status(signer: Signer): Result<SignatureAnswer> = SessionJsonClient.call(TAG) {
        answer(get("/v2/session/signature/", signer))
    }

    /**
     * Fetches a document. A JSON answer means the flow moved on to the next step; anything else is the PDF,
     * returned together with its SHA-256.
     */
    override suspend fun document(signer: Signer, documentId: String): Result<SignatureFile> =
        SessionJsonClient.call(TAG) {
            // The choice rests on the body's media subtype alone. Anything other than exactly
            // "json" is treated as the PDF.
            SessionJsonClient.execute(get(ApiConfig.Endpoints.signatureDocument(documentId), signer)) { response ->
                when (response.body?.contentType()?.subtype) {
                    "json" -> SignatureFile.StepAdvanced(
                        gson.fromJson(SessionJsonClient.readObject(response), NextStepResponse::class.java),
                    )
                    else -> {
                        // With no body, the PDF is empty and its hash is the SHA-256 of zero
                        // bytes, not null.
                        val bytes = response.body?.bytes() ?: ByteArray(0)
                        SignatureFile.Pdf(bytes, sha256(bytes))
                    }
                }
            }
        }

    override suspend fun consent(
        signer: Signer,
        documentId: String,
        sha256: String,
        readToEnd: Boolean,
        consent: Boolean,
    ): Result<SignatureAnswer> =
        post(
            ApiConfig.Endpoints.signatureConsent(documentId),
            signer,
            mapOf("sha256_original" to sha256, "read_to_end" to readToEnd, "consent" to consent),
        )

    /** Saves field values for a document, sending nulls explicitly, and returns the refreshed receipt. */
    override suspend fun saveFields(
        signer: Signer,
        documentId: String,
        sha256: String,
        values: List<Pair<String, SignatureFieldValue>>,
    ): Result<SignatureAnswer> = SessionJsonClient.call(TAG) {
        // This throws IllegalStateException before any request is built when the SDK holds no
        // application context.
        val context = DiditSdk.applicationContext ?: error("The SDK has no context")
        // postRequest still drops top-level null values. `sendNulls` only affects how the client
        // serializes what remains.
        answer(
            postRequest(
                SignatureFields.valuesPath(documentId),
                signer,
                SignatureFields.valuesBody(context, sha256, values),
                sendNulls = true,
            ),
        )
    }

    /** Downloads a field image; a missing body yields an empty array. */
    override suspend fun fieldImage(signer: Signer, path: String): Result<ByteArray> = SessionJsonClient.call(TAG) {
        // The path is sent as given through ApiConfig.url, and the signer's id is still added as a
        // query parameter.
        SessionJsonClient.execute(get(path, signer)) { it.body?.bytes() ?: ByteArray(0) }
    }

    override suspend fun sendCode(signer: Signer, fields: Boolean, timeZone: String): Result<SignatureAnswer> =
        post("/v2/session/signature/code/", signer, SignatureFields.codeBody(fields, timeZone))

    /**
     * Map `plus` lets the right side win, so a `challenge_id` or `code` key from signBody would
     * replace the values given here.
     */
    override suspend fun sign(
        signer: Signer,
        challengeId: String,
        code: String,
        timeZone: String,
    ): Result<SignatureAnswer> =
        post(
            "/v2/session/signature/sign/",
            signer,
            mapOf("challenge_id" to challengeId, "code" to code) + SignatureFields.signBody(timeZone),
        )

    /** Signs without a confirmation code. */
    override suspend fun signSimple(signer: Signer, fullName: String?, timeZone: String): Result<SignatureAnswer> =
        post("/v2/session/signature/sign/", signer, SignatureFields.simpleSignBody(fullName, timeZone))

    override suspend fun decline(signer: Signer, documentId: String): Result<SignatureAnswer> =
        post("/v2/session/signature/decline/", signer, mapOf("document_id" to documentId))

    /**
     * The POST body holds only `signer_session_id`.
     */
    override suspend fun reopen(signer: Signer): Result<SignatureAnswer> =
        post("/v2/session/signature/reopen/", signer)

    /** Advances the signer to the next step. */
    override suspend fun proceed(signer: Signer): Result<NextStepResponse> = SessionJsonClient.call(TAG) {
        // This reply is mapped straight to NextStepResponse instead of going through parse. A
        // receipt-shaped body is not told apart here.
        gson.fromJson(
            SessionJsonClient.execute(postRequest("/v2/session/signature/continue/", signer, emptyMap())),
            NextStepResponse::class.java,
        )
    }

    /**
     * Even with the default empty body, the request still carries `signer_session_id`, because
     * postRequest adds it.
     */
    private suspend fun post(
        path: String,
        signer: Signer,
        body: Map<String, Any?> = emptyMap(),
    ): Result<SignatureAnswer> = SessionJsonClient.call(TAG) { answer(postRequest(path, signer, body)) }

    /**
     * Builds a POST to [path] without executing it. The signer's id is added to [body] and null values are
     * dropped; [sendNulls] is passed on to the client.
     */
    internal fun postRequest(
        path: String,
        signer: Signer,
        body: Map<String, Any?>,
        sendNulls: Boolean = false,
    ): Request =
        withFields(
            SessionJsonClient.post(
                ApiConfig.url(path),
                (body + (SIGNER to signer.id)).filterValues { value -> value != null },
                signer.sessionToken,
                sendNulls,
            ),
        )

    /** Builds a GET to [path] with the signer's id as query parameter, without executing it. */
    internal fun get(path: String, signer: Signer): Request =
        withFields(
            SessionJsonClient.get(ApiConfig.url(path), signer.sessionToken, mapOf(SIGNER to signer.id)),
        )

    /** Asks for the signature fields in the answer. */
    private fun withFields(request: Request): Request =
        request.newBuilder().header("X-Didit-Signature-Fields", "1").build()

    /** Executes a signature request and reads the receipt out of it, dating it against the server clock. */
    internal fun answer(request: Request): SignatureAnswer =
        SessionJsonClient.execute(request) { response ->
            parse(SessionJsonClient.readObject(response), response.clockOffset())
        }

    /**
     * The difference between the server's clock and this one, in milliseconds (positive when the server is
     * ahead), taken from the response's `Date` header; 0 when it is missing.
     */
    private fun Response.clockOffset(): Long {
        // With no `Date` header the offset is 0, so server times are used unshifted. Example:
        // server at 12:00:05 and local clock at 12:00:00 gives 5000; a code expiring at 12:05:05
        // server time becomes 12:05:00 locally.
        val server = headers.getDate("Date")?.time ?: return 0L
        return server - System.currentTimeMillis()
    }

    /**
     * Reads what a signature call answered. A body with a primitive `next_step` and no `documents` is a step
     * advance; anything else is a receipt. Code expiry and resend times are shifted by [clockOffsetMillis]
     * into local time.
     */
    fun parse(json: JsonObject, clockOffsetMillis: Long = 0L): SignatureAnswer {
        // A body that has `documents` is always read as a receipt, even when it also carries a
        // primitive `next_step`. An object-valued `next_step` also falls through to the receipt
        // path.
        if (!json.has("documents") && json.get("next_step")?.isJsonPrimitive == true) {
            return SignatureAnswer.StepAdvanced(gson.fromJson(json, NextStepResponse::class.java))
        }

        val raw = gson.fromJson(json, SignatureReceiptRaw::class.java)
        // A missing config is replaced by a default Config, so the config-derived fields below
        // read without null checks.
        val config = raw.config ?: SignatureReceiptRaw.Config()
        // Falls back to the channel of the confirmation.
        val channel = config.codeChannel ?: raw.confirmation?.channel
        // Without an explicit answer, every level but simple needs a code.
        val requiresCode = raw.requiresCode ?: (raw.level != LEVEL_SIMPLE)
        // The isNotEmpty check below matters because `all` on an empty list is true. Without it, a
        // qualified attempt with no validation entries would be flagged as sandbox.
        val validation = raw.validation?.documents.orEmpty()

        // `declined` needs `declinedAt` plus warnings that are all SIGNATURE_DECLINED. An empty or
        // missing warnings list counts as all, and any other warning code clears it. Document
        // entries with a null or empty id are dropped, and missing pages count as 1.
        return SignatureAnswer.Attempt(
            SignatureReceipt(
                id = raw.id.orEmpty(),
                stage = raw.stage.orEmpty(),
                qualified = raw.level == LEVEL_QUALIFIED,
                signerName = raw.signer?.name.orEmpty(),
                // Company only when signing in company capacity.
                company = raw.signer?.company?.takeIf { raw.signer?.capacity == CAPACITY_COMPANY && it.isNotBlank() },
                codeByEmail = channel != CHANNEL_SMS,
                codeDestination = raw.confirmation?.destination?.takeIf { it.isNotBlank() },
                codeByProvider = raw.confirmation?.sentBy == SENT_BY_PROVIDER,
                requireReadToEnd = config.requireReadToEnd ?: true,
                consentPerDocument = config.consentPerDocument ?: true,
                emailsSignedCopy = (config.emailSignedCopy ?: true) && raw.emailUnavailableReason == null,
                linkValidityDays = config.linkValidityDays,
                documents = raw.documents.orEmpty().mapNotNull { entry ->
                    val id = entry.id?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                    SignatureDocument(
                        id = id,
                        title = entry.title.orEmpty(),
                        pages = entry.pages ?: 1,
                        consented = entry.consentedAt != null,
                        fields = SignatureFields.parse(entry.mode, entry.fields),
                        fromWord = entry.sourceFormat == FORMAT_WORD,
                        sha256 = entry.sha256?.takeIf { it.isNotEmpty() },
                    )
                },
                signedAtMillis = parseServerTime(raw.signedAt),
                declinedByPerson = raw.declinedAt != null &&
                    raw.warnings.orEmpty().all { warning -> warning.code == WARNING_DECLINED },
                documentChanged = raw.warnings.orEmpty().any { it.code == WARNING_DOCUMENT_CHANGED },
                challengeId = raw.challengeId?.takeIf { it.isNotEmpty() },
                codeExpiresAtMillis = parseServerTime(raw.codeExpiresAt)?.let { it - clockOffsetMillis },
                resendAtMillis = parseServerTime(raw.resendAfter)?.let { it - clockOffsetMillis },
                signingProblem = raw.validation?.reason,
                // Qualified attempt whose every document failed qualification only because of the sandbox trusted list.
                sandbox = raw.level == LEVEL_QUALIFIED && validation.isNotEmpty() &&
                    validation.all { it.qualified == false && it.trustedList?.reason == TRUSTED_LIST_SANDBOX },
                attemptsRemaining = raw.attemptsRemaining,
                sendsRemaining = raw.sendsRemaining,
                signerId = raw.signer?.identitySessionId,
                requiredSignerIds = config.requiredSignerIds.orEmpty(),
                supportUri = raw.supportUrl?.takeIf { it.isNotBlank() }
                    ?: raw.supportEmail?.takeIf { it.isNotBlank() }?.let { "mailto:$it" },
                adoption = SignatureFields.adoption(raw.adoptedSignature),
                requiresCode = requiresCode,
                // A name is asked for only when no code is required.
                signerNameRequired = !requiresCode && raw.signerNameRequired == true,
            ),
        )
    }

    /** Returns the lowercase hex SHA-256 of [bytes]. */
    fun sha256(bytes: ByteArray): String {
        // SHA-256 is a required JVM algorithm, so getInstance does not fail. The digest is 32
        // bytes, which gives 64 hex characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // For a Byte, "%02x" formats negative values unsigned, so -1 gives "ff" and every byte
        // yields exactly two characters.
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    private const val TAG = "SignatureApi"
}

private val SERVER_TIME = Regex("""(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d+))?(Z|[+-]\d{2}:?\d{2})""")

/**
 * Parses the server timestamp form `2026-05-26T14:05:22.847269Z` into epoch
 * millis. The fraction (kept to milliseconds) and the zone offset are handled
 * manually.
 */
fun parseServerTime(value: String?): Long? {
    if (value == null) return null
    val match = SERVER_TIME.matchEntire(value) ?: return null
    val (base, fraction, zone) = match.destructured
    val epoch = runCatching {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse(base)
            ?.time
    }.getOrNull() ?: return null

    // Fraction is cut to milliseconds: ".5" gives 500, ".847269" gives 847, and no fraction gives
    // 0.
    val millis = fraction.padEnd(3, '0').take(3).toLong()
    val offsetMinutes = if (zone == "Z") {
        0
    } else {
        val sign = if (zone.startsWith("-")) -1 else 1
        val clock = zone.drop(1).replace(":", "")
        // The colon is optional, so "+05:30" and "+0530" both give 330 minutes.
        sign * (clock.take(2).toInt() * 60 + clock.drop(2).toInt())
    }
    // To UTC: local clock time is ahead of UTC by the offset.
    return epoch + millis - offsetMinutes * 60_000L
}
