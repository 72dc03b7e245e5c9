package me.didit.sdk.features.idmethods

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import me.didit.sdk.ui.components.formatIsoDate

/**
 * Personal data a wallet verification hands back in a response payload's `identity` block.
 */
internal data class VerifiedIdentity(
    val fullName: String?,
    /** Validated `YYYY-MM-DD` (ISO day); anything else is dropped at parse time. */
    val dateOfBirth: String?,
    val address: String? = null,
    val phoneNumber: String? = null,
    val email: String? = null,
    val bankAccount: VerifiedBankAccount? = null,
) {
    /** Ordered list of the fields that are present: name, date of birth, address, phone,
     *  email, bank. */
    val fields: List<IdentityField>
        get() = listOfNotNull(
            IdentityField.NAME.takeIf { fullName != null },
            IdentityField.BIRTH.takeIf { dateOfBirth != null },
            IdentityField.ADDRESS.takeIf { address != null },
            IdentityField.PHONE.takeIf { phoneNumber != null },
            IdentityField.EMAIL.takeIf { email != null },
            IdentityField.BANK.takeIf { bankAccount != null },
        )

    companion object {
        /** Reads `identity` off a response payload, or `null` when the block is missing, is
         *  not an object, or carries no field. */
        fun from(payload: JsonObject): VerifiedIdentity? {
            // A missing key returns null here; an explicit JSON null is a JsonNull and fails the
            // object check below.
            val element = payload.get("identity") ?: return null
            if (!element.isJsonObject) return null
            val obj = element.asJsonObject

            // Name: prefer `full_name`, else join `first_name`/`middle_name`/`last_name`.
            val fullName = obj.fieldTextAlias("full_name") ?: listOfNotNull(
                obj.fieldTextAlias("first_name"),
                obj.fieldTextAlias("middle_name"),
                obj.fieldTextAlias("last_name"),
            ).joinToString(" ").ifEmpty { null }

            // Date of birth is kept only in `YYYY-MM-DD` form that formatIsoDate accepts.
            val dateOfBirth = obj.fieldText("date_of_birth")
                ?.takeIf { ISO_DAY.matches(it) && formatIsoDate(it) != null }

            // Address: prefer a flat `address` string; otherwise an `address` object's
            // `formatted` value, else its typed parts joined.
            val address = obj.fieldTextAlias("address") ?: run {
                // Reached only when `address` is not a non-blank string, so this reads the same
                // key as an object. {"locality":"Dubai","country":"AE"} gives "Dubai, AE".
                val addressObj = obj.get("address")?.takeIf { it.isJsonObject }?.asJsonObject
                addressObj?.fieldText("formatted")
                    ?: ADDRESS_PARTS.mapNotNull { addressObj?.fieldText(it) }.joinToString(", ").ifEmpty { null }
            }

            // Bank account: an object, kept whenever bsb or account_number is present.
            val bankObj = obj.get("bank_account")?.takeIf { it.isJsonObject }?.asJsonObject
            // A bank object holding only account_name is dropped, so BANK is never listed for a
            // name alone.
            val bankAccount = bankObj?.let {
                VerifiedBankAccount(
                    bsb = it.fieldText("bsb"),
                    accountNumber = it.fieldText("account_number"),
                    accountName = it.fieldText("account_name"),
                ).takeIf { bank -> bank.bsb != null || bank.accountNumber != null }
            }

            return VerifiedIdentity(
                fullName = fullName,
                dateOfBirth = dateOfBirth,
                address = address,
                phoneNumber = obj.fieldTextAlias("phone_number"),
                email = obj.fieldTextAlias("email"),
                bankAccount = bankAccount,
            ).takeIf { it.fields.isNotEmpty() }
        }

        /** `YYYY-MM-DD` day format. */
        private val ISO_DAY = Regex("^\\d{4}-\\d{2}-\\d{2}$")

        // This order sets the order of the joined address. Missing or blank parts are skipped
        // without leaving empty separators.
        private val ADDRESS_PARTS = listOf("street_address", "locality", "region", "postal_code", "country")

        /** Trimmed string value of [key], or `null` when missing, not a string, or blank. */
        private fun JsonObject.fieldText(key: String): String? {
            // Numbers and booleans are not coerced, so {"phone_number": 123} reads as null.
            val value = get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString
            // Whitespace-only values become null and count as absent in every field above.
            return value?.trim()?.ifEmpty { null }
        }

        private fun JsonObject.fieldTextAlias(key: String): String? = fieldText(key)
    }
}
