/*
 * Turns a raw wallet-provider JSON record into a typed model that tolerates missing fields. The
 * companion's from() reads each raw field through small helpers. text() keeps only trimmed,
 * non-empty JSON strings, strings() filters arrays down to such strings, and field() reads a
 * string member of a JSON object. Beneficiary logos are kept only if isLogoSource accepts them.
 */
package me.didit.sdk.models.session

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * A wallet provider built from its raw JSON description.
 *
 * Missing, blank or malformed optional fields are kept as `null`.
 */
data class WalletProvider(
    val id: String,
    val name: String,
    val availability: WalletAvailability = WalletAvailability.AVAILABLE,
    val participantsUri: String? = null,
    val representativeName: String? = null,
    val hasBeneficiary: Boolean = false,
    val beneficiaryName: String? = null,
    val beneficiaryLogoUrl: String? = null,
    val dataSharingDescription: String? = null,
    val claims: List<String>? = null,
    val requiredClaims: List<String>? = null,
    val introTextType: String? = null,
    val buttonLabel: String? = null,
    val showInfoContent: Boolean = false
) {
    val isComingSoon: Boolean
        get() = availability == WalletAvailability.COMING_SOON

    companion object {
        /**
         * The pattern is anchored and allows only png, jpg/jpeg, gif or webp with a base64
         * payload; matching ignores case.
         */
        private val DATA_IMAGE =
            Regex("^data:image/(png|jpe?g|gif|webp);base64,[A-Za-z0-9+/=]+$", RegexOption.IGNORE_CASE)

        fun from(raw: WalletProviderRaw): WalletProvider {
            val id = raw.id
            // A missing or blank name falls back to the id, e.g. name "  " with id "x" gives "x".
            val name = raw.name?.takeIf { it.isNotBlank() } ?: raw.id
            // hasBeneficiary is true for any beneficiary object, even an empty one.
            // showInfoContent is true only for a JSON boolean true, so the string "true" yields
            // false.
            return WalletProvider(
                id = id,
                name = name,
                availability = WalletAvailability.from(raw.availability),
                participantsUri = raw.participantsUri.text(),
                representativeName = raw.representative.field("name"),
                hasBeneficiary = raw.beneficiary?.isJsonObject == true,
                beneficiaryName = raw.beneficiary.field("name"),
                beneficiaryLogoUrl =
                    raw.beneficiary.field("logo_url").takeIf { it != null && isLogoSource(it) },
                dataSharingDescription = raw.dataSharingDescription.text(),
                claims = raw.claims.strings(),
                requiredClaims = raw.requiredClaims.strings(),
                introTextType = raw.introTextType.text(),
                buttonLabel = raw.buttonLabel.text(),
                showInfoContent =
                    (raw.showInfoContent as? JsonPrimitive)
                        ?.takeIf { it.isBoolean }
                        ?.asBoolean ?: false,
            )
        }

        /**
         * Numbers, booleans, objects and whitespace-only strings all give null.
         */
        private fun JsonElement?.text(): String? =
            (this as? JsonPrimitive)
                ?.takeIf { it.isString }
                ?.asString
                ?.trim()
                ?.takeIf { it.isNotEmpty() }

        /**
         * Unusable elements are dropped, so ["a", 1, " "] gives ["a"]. An array with none left
         * gives an empty list, not null.
         */
        private fun JsonElement?.strings(): List<String>? =
            (this as? JsonArray)
                ?.mapNotNull { it.text() }

        /** Accepts HTTPS URLs and inline base64 image data URIs. */
        fun isLogoSource(value: String): Boolean {
            // Plain http URLs fail the isHttps check, so a value passes only as an HTTPS URL or a
            // matching data URI.
            val url = value.toHttpUrlOrNull()
            return (url?.isHttps == true) || DATA_IMAGE.matches(value)
        }

        /**
         * A null or non-object receiver, or a missing key, gives null.
         */
        private fun JsonElement?.field(key: String): String? =
            (this as? JsonObject)?.get(key).text()
    }
}
