/*
 * Maps the bank verification status JSON onto BankStatusRaw and its nested Connection, Ownership
 * and Account classes, matching keys through each @SerializedName. The JSON key "code" fills
 * refusalCode. Since every field is nullable with a null default, any key missing from the JSON
 * leaves its field null, so callers must handle null everywhere.
 */
package me.didit.sdk.features.bank

import com.google.gson.annotations.SerializedName

/**
 * GSON mapping of the bank verification status payload. Every field is nullable and defaults to null.
 */
internal data class BankStatusRaw(
  @SerializedName("bank_verification_id") val verificationId: String? = null,
  @SerializedName("connection") val connection: Connection? = null,
  @SerializedName("ownership") val ownership: Ownership? = null,
  @SerializedName("accounts_for_selection") val accounts: List<Account>? = null,
  @SerializedName("next_action") val nextAction: String? = null,
  @SerializedName("attempts_used") val attemptsUsed: Int? = null,
  @SerializedName("max_attempts") val maxAttempts: Int? = null,
  @SerializedName("close_match") val closeMatch: BankCloseMatch? = null,
  @SerializedName("microdeposits") val microdeposits: BankMicrodeposits? = null,
  @SerializedName("fallbacks") val fallbacks: List<String>? = null,
  @SerializedName("holder_count") val holderCount: Int? = null,
  @SerializedName("code") val refusalCode: String? = null,
  @SerializedName("attempts_left") val attemptsLeft: Int? = null,
  @SerializedName("continue_offered") val continueOffered: Boolean? = null,
  @SerializedName("account_check_attempts_used") val accountCheckAttemptsUsed: Int? = null,
  @SerializedName("account_check_max_attempts") val accountCheckMaxAttempts: Int? = null,
) {
  /**
   * Contents of the "connection" object: status, reason code and method are kept as raw strings,
   * and institution nests a BankInstitutionRaw.
   */
  data class Connection(
    @SerializedName("status") val status: String? = null,
    @SerializedName("reason_code") val reasonCode: String? = null,
    @SerializedName("method") val method: String? = null,
    @SerializedName("institution") val institution: BankInstitutionRaw? = null,
  )

  /**
   * Contents of the "ownership" object, giving its result string and account mask.
   */
  data class Ownership(
    @SerializedName("result") val result: String? = null,
    @SerializedName("account_mask") val accountMask: String? = null,
  )

  /**
   * One entry of "accounts_for_selection", with the account's id, name and mask.
   */
  data class Account(
    @SerializedName("account_id") val accountId: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("mask") val mask: String? = null,
  )
}
