/*
 * Runs a bank-link flow as a set of HTTP calls, one per method, each made through
 * `LinkBankApi.call` with the same `credential`. Each call gets a Gson `TypeToken` naming the
 * class its response is parsed into. Reads use GET with no body, and steps that change the session
 * use POST with a map body. The class keeps no state beyond `api` and `credential`, so it neither
 * tracks nor checks the order in which callers run the steps.
 */
package me.didit.sdk.features.bank.link

import com.google.gson.reflect.TypeToken

/**
 * `BankLinkSession` backed by the `/v3/bank/link-session/` endpoints.
 * `bankStart` asks for a native in-app return (`return_mode: "native"`).
 */
internal class LinkBankSession(
  private val api: LinkBankApi,
  private val credential: String,
) : BankLinkSession {

  /**
   * Returns `LinkSessionState`, which 8 of the 11 POST methods below also return, so a caller can
   * refresh the state between steps.
   */
  override suspend fun poll(): LinkSessionState =
    api.call("GET", "/v3/bank/link-session/", credential, type = TypeToken.get(LinkSessionState::class.java))

  override suspend fun summary(): LinkSummary =
    api.call("GET", "/v3/bank/link-session/summary/", credential, type = TypeToken.get(LinkSummary::class.java))

  /**
   * Passes an empty map as the body instead of leaving the body out, as `cancel` does too.
   */
  override suspend fun resumeCode(): LinkResumeCodeAnswer =
    api.call(
      "POST", "/v3/bank/link-session/resume-code/", credential,
      body = emptyMap<String, Any>(), type = TypeToken.get(LinkResumeCodeAnswer::class.java),
    )

  /**
   * Nulls go into the query map as they are, and `takeIf` turns an empty search term into null, so
   * `query = ""` and `query = null` build the same map.
   */
  override suspend fun institutions(country: String?, query: String?, cursor: String?): LinkInstitutionList =
    api.call(
      "GET", "/v3/bank/link-session/institutions/", credential,
      query = mapOf("country" to country, "q" to query?.takeIf { it.isNotEmpty() }, "cursor" to cursor),
      type = TypeToken.get(LinkInstitutionList::class.java),
    )

  override suspend fun consent(version: String, accepted: Boolean, institutionId: String?): LinkSessionState {
    // A mutable, insertion-ordered map lets the optional field be appended after the two required
    // ones.
    val body = linkedMapOf<String, Any>("consent_version" to version, "accepted" to accepted)
    // `institution_id` is added only when non-null, so the key is absent rather than mapped to
    // null.
    institutionId?.let { body["institution_id"] = it }
    return api.call("POST", "/v3/bank/link-session/consent/", credential, body = body, type = TypeToken.get(LinkSessionState::class.java))
  }

  override suspend fun chooseInstitution(id: String): LinkChosen =
    api.call(
      "POST", "/v3/bank/link-session/institution/", credential,
      body = mapOf("institution_id" to id), type = TypeToken.get(LinkChosen::class.java),
    )

  override suspend fun segment(segment: String): LinkSessionState =
    api.call(
      "POST", "/v3/bank/link-session/segment/", credential,
      body = mapOf("segment" to segment), type = TypeToken.get(LinkSessionState::class.java),
    )

  override suspend fun email(email: String): LinkSessionState =
    api.call(
      "POST", "/v3/bank/link-session/email/", credential,
      body = mapOf("email" to email), type = TypeToken.get(LinkSessionState::class.java),
    )

  override suspend fun verifyEmail(code: String): LinkSessionState =
    api.call(
      "POST", "/v3/bank/link-session/email/verify/", credential,
      body = mapOf("code" to code), type = TypeToken.get(LinkSessionState::class.java),
    )

  /**
   * `platform` and `return_mode` are fixed, so every bank start made here asks for an Android
   * native return.
   */
  override suspend fun bankStart(institutionId: String): LinkStartAnswer =
    api.call(
      "POST", "/v3/bank/link-session/bank-start/", credential,
      body = mapOf("institution_id" to institutionId, "platform" to "android", "return_mode" to "native"),
      type = TypeToken.get(LinkStartAnswer::class.java),
    )

  override suspend fun accounts(): LinkOfferedAccounts =
    api.call("GET", "/v3/bank/link-session/accounts/", credential, type = TypeToken.get(LinkOfferedAccounts::class.java))

  /**
   * The tokens go out as one list under `selection_tokens`, and an empty list is sent without any
   * local check.
   */
  override suspend fun selectAccounts(selectionTokens: List<String>): LinkSessionState =
    api.call(
      "POST", "/v3/bank/link-session/accounts/select/", credential,
      body = mapOf("selection_tokens" to selectionTokens), type = TypeToken.get(LinkSessionState::class.java),
    )

  /**
   * `kind` is forwarded unchecked, so its accepted values are decided by the endpoint.
   */
  override suspend fun confirm(kind: String, accepted: Boolean): LinkSessionState =
    api.call(
      "POST", "/v3/bank/link-session/confirm/", credential,
      body = mapOf("kind" to kind, "accepted" to accepted), type = TypeToken.get(LinkSessionState::class.java),
    )

  override suspend fun reconfirm(accepted: Boolean): LinkSessionState =
    api.call(
      "POST", "/v3/bank/link-session/reconfirm/", credential,
      body = mapOf("accepted" to accepted), type = TypeToken.get(LinkSessionState::class.java),
    )

  override suspend fun cancel(): LinkSessionState =
    api.call("POST", "/v3/bank/link-session/cancel/", credential, body = emptyMap<String, Any>(), type = TypeToken.get(LinkSessionState::class.java))
}
