/*
 * Maps a signature receipt JSON object onto nested Kotlin data classes for Gson to fill. The
 * nested classes mirror the receipt's sub-objects for signer, confirmation, documents, config,
 * warnings and validation. Every property is nullable with a null default, so Kotlin emits a
 * no-argument constructor, and any key missing from the JSON stays null rather than failing the
 * parse. Some Kotlin names differ from their JSON keys: "status" fills stage.
 */
package me.didit.sdk.features.signature

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

// The signature receipt as delivered on the wire, parsed by Gson.
internal data class SignatureReceiptRaw(
    @SerializedName("id") val id: String? = null,
    @SerializedName("status") val stage: String? = null,
    @SerializedName("level") val level: String? = null,
    @SerializedName("requires_code") val requiresCode: Boolean? = null,
    @SerializedName("signer_name_required") val signerNameRequired: Boolean? = null,
    @SerializedName("signer") val signer: Signer? = null,
    @SerializedName("confirmation") val confirmation: Confirmation? = null,
    @SerializedName("documents") val documents: List<Document>? = null,
    @SerializedName("signed_at") val signedAt: String? = null,
    @SerializedName("declined_at") val declinedAt: String? = null,
    @SerializedName("validation") val validation: Validation? = null,
    @SerializedName("attempts_remaining") val attemptsRemaining: Int? = null,
    @SerializedName("sends_remaining") val sendsRemaining: Int? = null,
    @SerializedName("email_unavailable_reason") val emailUnavailableReason: String? = null,
    @SerializedName("config") val config: Config? = null,
    @SerializedName("challenge_id") val challengeId: String? = null,
    @SerializedName("code_expires_at") val codeExpiresAt: String? = null,
    @SerializedName("resend_after") val resendAfter: String? = null,
    @SerializedName("support_url") val supportUrl: String? = null,
    @SerializedName("support_email") val supportEmail: String? = null,
    @SerializedName("warnings") val warnings: List<Warning>? = null,
    // Kept as a raw element so any shape round-trips.
    @SerializedName("adopted_signature") val adoptedSignature: JsonElement? = null
) {
    // Content of the "signer" object. Each value is a plain string, and a missing key gives null.
    data class Signer(
        @SerializedName("name") val name: String? = null,
        @SerializedName("capacity") val capacity: String? = null,
        @SerializedName("company") val company: String? = null,
        @SerializedName("identity_session_id") val identitySessionId: String? = null
    )

    // Content of the "confirmation" object. Its channel and destination stay free-form strings,
    // with no check against a fixed set of values.
    data class Confirmation(
        @SerializedName("sent_by") val sentBy: String? = null,
        @SerializedName("channel") val channel: String? = null,
        @SerializedName("destination") val destination: String? = null
    )

    // One entry of the "documents" array. The JSON key sha256_original fills sha256. The fields
    // are kept as a raw JsonArray, so their entries get no typed shape here.
    data class Document(
        @SerializedName("id") val id: String? = null,
        @SerializedName("title") val title: String? = null,
        @SerializedName("pages") val pages: Int? = null,
        @SerializedName("consented_at") val consentedAt: String? = null,
        @SerializedName("mode") val mode: String? = null,
        @SerializedName("fields") val fields: JsonArray? = null,
        @SerializedName("source_format") val sourceFormat: String? = null,
        @SerializedName("sha256_original") val sha256: String? = null
    )

    // Content of the "config" object. Most JSON keys carry a signature_ prefix that the Kotlin
    // names drop, and signature_otp_channel fills codeChannel.
    data class Config(
        @SerializedName("signature_otp_channel") val codeChannel: String? = null,
        @SerializedName("signature_require_read_to_end") val requireReadToEnd: Boolean? = null,
        @SerializedName("signature_consent_per_document") val consentPerDocument: Boolean? = null,
        @SerializedName("signature_email_signed_copy") val emailSignedCopy: Boolean? = null,
        @SerializedName("signature_link_validity_days") val linkValidityDays: Int? = null,
        @SerializedName("required_signer_ids") val requiredSignerIds: List<String>? = null
    )

    // One entry of the "warnings" array. Only the code key is read, and Gson skips any other keys
    // in each warning object.
    data class Warning(
        @SerializedName("code") val code: String? = null
    )

    // Content of the "validation" object. It has its own top-level reason next to a list of
    // checked documents.
    data class Validation(
        @SerializedName("reason") val reason: String? = null,
        @SerializedName("documents") val documents: List<CheckedDocument>? = null
    ) {
        // A Boolean? keeps an absent qualified key as null, which differs from an explicit false.
        data class CheckedDocument(
            @SerializedName("qualified") val qualified: Boolean? = null,
            @SerializedName("trusted_list") val trustedList: TrustedList? = null
        )

        // This reason is separate from Validation.reason, and each checked document carries its
        // own.
        data class TrustedList(
            @SerializedName("reason") val reason: String? = null
        )
    }
}
