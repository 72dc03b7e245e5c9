package me.didit.sdk.features.signature

import me.didit.sdk.models.NextStepResponse

/**
 * Async backend surface the signature controller depends on.
 */
internal interface SignatureTransport {

    /** Signer auth params. [id] may be absent. */
    data class Signer(val sessionToken: String, val id: String? = null)

    /** Requests a signing code. */
    suspend fun sendCode(signer: Signer, fields: Boolean, timeZone: String): Result<SignatureAnswer>
    /** Signs with the code received for [challengeId]. */
    suspend fun sign(signer: Signer, challengeId: String, code: String, timeZone: String): Result<SignatureAnswer>
    /** Saves field values for a document. */
    suspend fun saveFields(
        signer: Signer, documentId: String, sha256: String,
        values: List<Pair<String, SignatureFieldValue>>,
    ): Result<SignatureAnswer>
    /** Records consent for a document. */
    suspend fun consent(
        signer: Signer, documentId: String, sha256: String,
        readToEnd: Boolean, consent: Boolean,
    ): Result<SignatureAnswer>
    /** Reopens the session. */
    suspend fun reopen(signer: Signer): Result<SignatureAnswer>
    /** Declines a document. */
    suspend fun decline(signer: Signer, documentId: String): Result<SignatureAnswer>
    /** Fetches the signing status. */
    suspend fun status(signer: Signer): Result<SignatureAnswer>
    /** Moves on to the next step. */
    suspend fun proceed(signer: Signer): Result<NextStepResponse>
    /** Fetches the document file. */
    suspend fun document(signer: Signer, documentId: String): Result<SignatureFile>
    /** Fetches a field image by [path]. */
    suspend fun fieldImage(signer: Signer, path: String): Result<ByteArray>
    /** Signs with the typed full name. */
    suspend fun signSimple(signer: Signer, fullName: String?, timeZone: String): Result<SignatureAnswer>
}
