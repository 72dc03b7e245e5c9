/*
 * Declares the suspending Bank Link API calls a session makes, from consent and email verification
 * through bank start, account selection and confirmation to polling and cancelling; most calls
 * answer with a LinkSessionState.
 */
package me.didit.sdk.features.bank.link

/** The Bank Link API as the session needs it. */
internal interface BankLinkSession {
    suspend fun summary(): LinkSummary
    suspend fun chooseInstitution(id: String): LinkChosen
    /**
     * institutionId defaults to null, so consent can be sent without naming an institution.
     */
    suspend fun consent(version: String, accepted: Boolean, institutionId: String? = null): LinkSessionState
    suspend fun segment(segment: String): LinkSessionState
    suspend fun email(email: String): LinkSessionState
    suspend fun verifyEmail(code: String): LinkSessionState
    suspend fun resumeCode(): LinkResumeCodeAnswer
    suspend fun bankStart(institutionId: String): LinkStartAnswer
    suspend fun accounts(): LinkOfferedAccounts
    suspend fun selectAccounts(selectionTokens: List<String>): LinkSessionState
    suspend fun confirm(kind: String, accepted: Boolean): LinkSessionState
    suspend fun reconfirm(accepted: Boolean): LinkSessionState
    /**
     * The country, query and paging cursor may each be null.
     */
    suspend fun institutions(country: String?, query: String?, cursor: String?): LinkInstitutionList
    suspend fun poll(): LinkSessionState
    suspend fun cancel(): LinkSessionState
}
