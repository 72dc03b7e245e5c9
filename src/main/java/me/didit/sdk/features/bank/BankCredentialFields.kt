package me.didit.sdk.features.bank

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiException

/**
 * Parses and classifies the `credential_fields` of an institution detail.
 *
 * A missing, non-array or empty `credential_fields` yields an empty list.
 * Any malformed field (unknown key or kind, malformed choices, a choice
 * field without choices) or duplicate keys reject the whole list (null).
 */
internal object BankCredentialFields {
    private val OWN_LABELS = mapOf(
        "username" to R.string.didit_bank_credentials_field_username,
        "password" to R.string.didit_bank_credentials_field_password,
        "otp" to R.string.didit_bank_credentials_field_otp,
        "client" to R.string.didit_bank_credentials_field_client
    )

    // Server labels are shown as-is for these languages.
    private val BANK_LABEL_LANGUAGES = setOf("es", "en")

    fun of(json: JsonObject): List<BankCredentialField>? {
        val raw = json.get("credential_fields")
        // An absent or empty list means no fields, unlike null, which means rejected.
        if (raw == null || !raw.isJsonArray || raw.asJsonArray.size() <= 0) return emptyList()
        // The return inside map leaves of(), so one malformed field rejects the whole list.
        val fields = raw.asJsonArray.map { definition(it) ?: return null }
        // Duplicate keys reject the whole list.
        if (fields.distinctBy { it.key }.size != fields.size) return null
        return fields
    }

    private fun definition(raw: JsonElement): BankCredentialField? {
        if (!raw.isJsonObject) return null
        val o = raw.asJsonObject
        val key = text(o.get("key")) ?: return null
        // The kind is trimmed before the exact comparison, so " otp " matches but "OTP" does not.
        val kind = BankCredentialKind.values()
            .firstOrNull { it.wire == text(o.get("kind")) } ?: return null
        // Absent or non-array choices give an empty list, so non-choice fields need none; null
        // means malformed.
        val choices = choices(o.get("choices")) ?: return null
        if (kind == BankCredentialKind.CHOICE && choices.isEmpty()) return null
        // Required unless explicitly false; a challenge only if explicitly true; non-boolean
        // values count as absent.
        return BankCredentialField(
            key = key,
            kind = kind,
            label = text(o.get("label")).orEmpty(),
            required = flag(o.get("required")) != false,
            choices = choices,
            prompt = text(o.get("prompt")),
            challenge = flag(o.get("challenge")) == true
        )
    }

    private fun choices(raw: JsonElement?): List<BankCredentialChoice>? {
        if (raw == null || !raw.isJsonArray) return emptyList()
        return raw.asJsonArray.map {
            // This return leaves choices(), so one bad entry rejects the field.
            if (!it.isJsonObject) return null
            val o = it.asJsonObject
            val value = o.get("value") ?: return null
            // The value must be a JSON string and is kept untrimmed; a missing or blank label
            // falls back to it.
            if (!value.isJsonPrimitive || !value.asJsonPrimitive.isString) return null
            BankCredentialChoice(value.asString ?: return null, text(o.get("label")) ?: value.asString)
        }
    }

    /** Whether any of the fields is a challenge. */
    fun isChallenge(fields: List<BankCredentialField>): Boolean = fields.any { it.challenge }

    /** Own label resource for this field, or null when the server label is used:
     *  a field without a label always gets an own resource (or the generic one);
     *  a labelled field gets its own resource only outside the server-labelled
     *  languages ("es"/"en"). */
    fun ownLabel(field: BankCredentialField, language: String): Int? {
        val own = OWN_LABELS[field.key]
        // "es-AR" and "ES" both count as "es".
        val serverLanguage = language.substringBefore('-').lowercase() in BANK_LABEL_LANGUAGES
        // A labelled "password" gets its own resource for "de" and null for "en-US". A labelled
        // unknown key gets null, and an unlabelled one gets the generic answer.
        if (field.label.isNotEmpty() && (serverLanguage || own == null)) return null
        return own ?: R.string.didit_bank_credentials_field_answer
    }

    fun submitError(error: Throwable): BankCredentialSubmitError {
        val e = error as? ApiException ?: return BankCredentialSubmitError.Failed()
        if (e.statusCode == 409) return BankCredentialSubmitError.Conflict
        if (e.statusCode != 400) return BankCredentialSubmitError.Failed()
        val body = e.responseBody
        // A 400 with invalid_credentials counts as a generic failure, not a field error.
        if (text(body?.get("code")) == "invalid_credentials") return BankCredentialSubmitError.Failed()
        val reason = text(body?.get("reason"))
        // An unrecognised reason still yields Invalid, with a null reason.
        val classified = when (reason) {
            BankAccountProblem.REQUIRED.wire -> BankAccountProblem.REQUIRED
            BankAccountProblem.REJECTED.wire -> BankAccountProblem.REJECTED
            else -> null
        }
        return BankCredentialSubmitError.Invalid(field = text(body?.get("field")), reason = classified)
    }

    private fun text(element: JsonElement?): String? {
        if (element == null || !element.isJsonPrimitive || !element.asJsonPrimitive.isString) return null
        // Blank strings become null, so a blank label counts as missing.
        return element.asString?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun flag(element: JsonElement?): Boolean? {
        if (element == null || !element.isJsonPrimitive || !element.asJsonPrimitive.isBoolean) return null
        return element.asBoolean
    }
}
