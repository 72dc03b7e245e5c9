/*
 * Declares the suspending calls a bank flow needs, each taking the session token first and
 * reporting its outcome as a Result instead of throwing. Members without a body must be
 * implemented, while members with a default body return a failed Result holding
 * UnsupportedOperationException, so callers should read that failure as a call the transport does
 * not offer. Calls acting on an existing verification take its verificationId.
 */
package me.didit.sdk.features.bank

import java.math.BigDecimal
import me.didit.sdk.models.NextStepResponse

/**
 * The bank calls the flow drives. Optional calls fail with
 * [UnsupportedOperationException] unless a transport overrides them.
 */
interface BankTransport {

    suspend fun config(sessionToken: String): Result<BankAnswer<BankConfig>>

    /**
     * Both filters default to null, so a skip can name neither; a success may still carry no next
     * step, since the inner value is nullable.
     */
    suspend fun skip(
        sessionToken: String,
        country: String? = null,
        institutionId: String? = null,
    ): Result<NextStepResponse?>

    /**
     * Country and query are nullable but have no defaults, so callers pass null explicitly to
     * leave a filter out.
     */
    suspend fun institutions(
        sessionToken: String,
        country: String?,
        query: String?,
    ): Result<BankAnswer<BankInstitutions>>

    suspend fun start(
        sessionToken: String,
        institution: BankInstitution,
        returnUrl: String,
    ): Result<BankAnswer<BankStart>>

    suspend fun status(
        sessionToken: String,
        verificationId: String,
    ): Result<BankAnswer<BankStatus>>

    /**
     * Cancel yields the same status shape as a status poll.
     */
    suspend fun cancel(
        sessionToken: String,
        verificationId: String,
    ): Result<BankAnswer<BankStatus>>

    /** Submit link credentials. */
    suspend fun submitCredentials(
        sessionToken: String,
        verificationId: String,
        credentials: Map<String, String>,
    ): Result<BankAnswer<BankStatus>> = Result.failure(UnsupportedOperationException())

    /**
     * One Boolean carries both accepting and rejecting the holder match.
     */
    suspend fun confirmHolder(
        sessionToken: String,
        verificationId: String,
        confirmed: Boolean,
    ): Result<BankAnswer<BankStatus>> = Result.failure(UnsupportedOperationException())

    /**
     * Identified by country rather than verificationId.
     */
    suspend fun sendDeposits(
        sessionToken: String,
        country: String,
        input: BankDepositInput,
    ): Result<BankAnswer<BankStatus>> = Result.failure(UnsupportedOperationException())

    /**
     * BigDecimal keeps each amount exact, with no binary floating-point rounding.
     */
    suspend fun verifyDeposits(
        sessionToken: String,
        verificationId: String,
        amounts: List<BigDecimal>,
    ): Result<BankAnswer<BankStatus>> = Result.failure(UnsupportedOperationException())

    /** Begins an account look-up. */
    suspend fun startAccountLookup(
        sessionToken: String,
        country: String,
        returnUrl: String,
    ): Result<BankAnswer<BankStart>> = Result.failure(UnsupportedOperationException())

    /** Pick one account from those that were found. */
    suspend fun selectAccount(
        sessionToken: String,
        verificationId: String,
        accountId: String,
    ): Result<BankAnswer<BankStatus>>

    /** Files a bank account. */
    suspend fun submitAccount(
        sessionToken: String,
        verificationId: String,
        account: Map<String, String>,
    ): Result<BankAnswer<BankStatus>> = Result.failure(UnsupportedOperationException())

    /** Sends a bank statement. */
    suspend fun uploadStatement(
        sessionToken: String,
        country: String?,
        statement: BankStatement,
    ): Result<BankAnswer<BankStatus>> = Result.failure(UnsupportedOperationException())
}
