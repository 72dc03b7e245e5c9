/*
 * Builds App Check binding digests. Each public function fixes a purpose and an ordered list of
 * claims, then digest joins the version line, purpose, challenge, session token and claims with
 * newlines. It returns the lowercase hex SHA-256 of those UTF-8 bytes. Byte arrays enter as their
 * own hex hashes and strings as hashes of their UTF-8 bytes. Claim order and empty placeholders
 * define the layout, so reordering or dropping one changes every digest.
 */
package me.didit.sdk.core.appcheck

import java.security.MessageDigest

internal object AppCheckDigest {

    private const val VERSION_LINE = "didit-app-check/1"

    /**
     * A missing video contributes an empty line, which keeps later claims at fixed positions. A
     * non-null captureIntegrity adds a sixth claim, while null adds nothing.
     */
    fun compute(
        challenge: String,
        sessionToken: String,
        image: ByteArray,
        video0: ByteArray?,
        video1: ByteArray?,
        captureMethod: String,
        videoRecordingUnavailable: Boolean,
        captureIntegrity: String? = null,
    ): String = digest(
        purpose = "ocr",
        challenge = challenge,
        sessionToken = sessionToken,
        claims = listOf(
            sha256Hex(image),
            video0?.let(::sha256Hex).orEmpty(),
            video1?.let(::sha256Hex).orEmpty(),
            captureMethod,
            if (videoRecordingUnavailable) "true" else "false",
        ) + listOfNotNull(captureIntegrity?.let(::sha256Utf8)),
    )

    /**
     * Always seven claims: the two empty strings hold fixed slots. Unlike compute, a null
     * captureIntegrity becomes an empty line rather than being dropped.
     */
    fun computeSelfie(
        challenge: String,
        sessionToken: String,
        image: ByteArray,
        frontImage: ByteArray?,
        video0: ByteArray?,
        video1: ByteArray?,
        captureIntegrity: String?,
    ): String = digest(
        purpose = "selfie",
        challenge = challenge,
        sessionToken = sessionToken,
        claims = listOf(
            sha256Hex(image),
            frontImage?.let(::sha256Hex).orEmpty(),
            video0?.let(::sha256Hex).orEmpty(),
            video1?.let(::sha256Hex).orEmpty(),
            "",
            "",
            captureIntegrity?.let(::sha256Utf8).orEmpty(),
        ),
    )

    fun computeLivenessHandoff(
        challenge: String,
        sessionToken: String,
        captureIntegrity: String,
    ): String = digest(
        purpose = "liveness_handoff",
        challenge = challenge,
        sessionToken = sessionToken,
        claims = listOf(sha256Utf8(captureIntegrity)),
    )

    private fun digest(purpose: String, challenge: String, sessionToken: String, claims: List<String>): String {
        // For example, computeLivenessHandoff hashes five lines: the version line,
        // "liveness_handoff", the challenge, the session token and the integrity hash.
        val canonical = (listOf(VERSION_LINE, purpose, challenge, sessionToken) + claims)
            .joinToString(separator = "\n")
            .toByteArray(Charsets.UTF_8)
        return sha256Hex(canonical)
    }

    private fun sha256Utf8(text: String): String = sha256Hex(text.toByteArray(Charsets.UTF_8))

    // Lowercase hex of the full SHA-256 digest.
    private fun sha256Hex(data: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(data)
        .joinToString(separator = "") { "%02x".format(it) }
}
