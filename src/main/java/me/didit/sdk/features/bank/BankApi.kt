package me.didit.sdk.features.bank

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.math.BigDecimal
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.SessionJsonClient
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse

/**
 * Bank transport. Every bank endpoint authenticates with the session token.
 * All methods return [Result].
 */
object BankApi : BankTransport {

    // Used when the backend does not send a connection timeout.
    const val DEFAULT_CONNECTION_TIMEOUT_MINUTES = 15

    // Debounce interval exposed for the institution search UI.
    const val SEARCH_DEBOUNCE_MS = 300L

    // Interval between status polls.
    const val STATUS_POLL_INTERVAL_MS = 2000L

    /**
     * allowSkip is true only when continue_without_bank equals exactly this value. Any other value
     * that is present gives false, even if allow_skip is true.
     */
    private const val CONTINUE_FROM_START = "from_start"

    private const val TAG = "BankApi"

    internal val gson = Gson()

    // Config (country list + scopes + Continue-Without-Bank + connection timeout). The 200
    // can be the generic next-step envelope instead of config.
    override suspend fun config(sessionToken: String): Result<BankAnswer<BankConfig>> =
        SessionJsonClient.call(TAG) {
            val request = SessionJsonClient.get(
                ApiConfig.url("/v2/session/bank-verification/config/"),
                sessionToken,
            )
            val json = SessionJsonClient.execute(request)
            parseConfig(json)
        }

    // Institution search. Fires a request per call with no timing logic;
    // [SEARCH_DEBOUNCE_MS] is exposed for the UI to use if desired, not applied here.
    override suspend fun institutions(
        sessionToken: String,
        country: String?,
        query: String?,
    ): Result<BankAnswer<BankInstitutions>> = SessionJsonClient.call(TAG) {
        val request = SessionJsonClient.get(
            ApiConfig.url("/v2/session/bank-verification/institutions/"),
            sessionToken,
            mapOf("country" to country, "q" to query),
        )
        val json = SessionJsonClient.execute(request)
        parseInstitutions(json)
    }

    // Start keyed by institution_id. A 200 here can be the generic next-step envelope,
    // so the result is fenced before it is classified as a bank object.
    override suspend fun start(
        sessionToken: String,
        institution: BankInstitution,
        returnUrl: String,
    ): Result<BankAnswer<BankStart>> = startWithTarget(
        sessionToken = sessionToken,
        target = mapOf("institution_id" to institution.id, "country" to institution.country),
        returnUrl = returnUrl,
    )

    // Start — Account Lookup. Routes on `method` rather than an institution id.
    override suspend fun startAccountLookup(
        sessionToken: String,
        country: String,
        returnUrl: String,
    ): Result<BankAnswer<BankStart>> = startWithTarget(
        sessionToken = sessionToken,
        target = mapOf(
            "method" to "account_lookup",
            "country" to country,
        ),
        returnUrl = returnUrl,
    )

    private suspend fun startWithTarget(
        sessionToken: String,
        target: Map<String, String>,
        returnUrl: String,
    ): Result<BankAnswer<BankStart>> = SessionJsonClient.call(TAG) {
        // Kotlin map plus lets the right-hand keys win, so a target carrying return_url, platform
        // or locale would be overwritten by these values.
        val request = SessionJsonClient.post(
            ApiConfig.url("/v2/session/bank-verification/start/"),
            target + mapOf(
                "return_url" to returnUrl,
                "platform" to "android",
                // Carry the chosen language so the portal is localised.
                "locale" to DiditSdk.languageCode,
            ),
            sessionToken,
        )
        try {
            parseStart(SessionJsonClient.execute(request))
        } catch (error: ApiException) {
            // Rewraps any ApiException from the request or from parsing. The status code and error
            // code are kept, but the message is replaced with a fixed one.
            throw ApiException(error.statusCode, "Bank start failed", error.errorCode)
        }
    }

    // Status poll.
    override suspend fun status(
        sessionToken: String,
        verificationId: String,
    ): Result<BankAnswer<BankStatus>> = SessionJsonClient.call(TAG) {
        val request = SessionJsonClient.get(
            ApiConfig.url(ApiConfig.Endpoints.bankStatus(verificationId)),
            sessionToken,
        )
        parseStatus(SessionJsonClient.execute(request))
    }

    // Cancel the verification; posts an empty body.
    override suspend fun cancel(
        sessionToken: String,
        verificationId: String,
    ): Result<BankAnswer<BankStatus>> = SessionJsonClient.call(TAG) {
        val request = SessionJsonClient.post(
            ApiConfig.url(ApiConfig.Endpoints.bankCancel(verificationId)),
            emptyMap(),
            sessionToken,
        )
        parseStatus(SessionJsonClient.execute(request))
    }

    override suspend fun selectAccount(
        sessionToken: String,
        verificationId: String,
        accountId: String,
    ): Result<BankAnswer<BankStatus>> = SessionJsonClient.call(TAG) {
        val request = SessionJsonClient.post(
            ApiConfig.url(ApiConfig.Endpoints.bankSelectAccount(verificationId)),
            mapOf("account_id" to accountId),
            sessionToken,
        )
        parseStatus(SessionJsonClient.execute(request))
    }

    // The user left the bank step. Returns the workflow's next step, or null when the
    // response carries none. Blank values are left out of the body.
    override suspend fun skip(
        sessionToken: String,
        country: String?,
        institutionId: String?,
    ): Result<NextStepResponse?> = SessionJsonClient.call(TAG) {
        // Blank values are dropped. For example, country "" with institution_id "x1" sends only
        // {"institution_id": "x1"}, and both blank sends an empty body.
        val request = SessionJsonClient.post(
            ApiConfig.url("/v2/session/bank-verification/continue/"),
            mapOf(
                "country" to country,
                "institution_id" to institutionId,
            ).filterValues { !it.isNullOrBlank() },
            sessionToken,
        )
        val json = SessionJsonClient.execute(request)
        // The body is decoded as NextStepResponse only when next_step is a non-empty string.
        // Otherwise skip succeeds with null.
        nextStepName(json)
            ?.let { gson.fromJson(json, NextStepResponse::class.java) }
    }

    // Manual account form fallback.
    override suspend fun submitAccount(
        sessionToken: String,
        verificationId: String,
        account: Map<String, String>,
    ): Result<BankAnswer<BankStatus>> = BankFallbackApi.post(
        path = ApiConfig.Endpoints.bankSubmitAccount(verificationId),
        sessionToken = sessionToken,
        body = account,
    )

    // Direct-credential fallback. Credentials wrapped in `credentials`.
    override suspend fun submitCredentials(
        sessionToken: String,
        verificationId: String,
        credentials: Map<String, String>,
    ): Result<BankAnswer<BankStatus>> = BankFallbackApi.post(
        path = ApiConfig.Endpoints.bankSubmitCredentials(verificationId),
        sessionToken = sessionToken,
        body = mapOf("credentials" to credentials),
    )

    // Account-holder confirmation.
    override suspend fun confirmHolder(
        sessionToken: String,
        verificationId: String,
        confirmed: Boolean,
    ): Result<BankAnswer<BankStatus>> = BankFallbackApi.post(
        path = ApiConfig.Endpoints.bankConfirmHolder(verificationId),
        sessionToken = sessionToken,
        body = mapOf("confirmed" to confirmed),
    )

    // Micro-deposits — initiate. The payload shape for the country comes from the input.
    override suspend fun sendDeposits(
        sessionToken: String,
        country: String,
        input: BankDepositInput,
    ): Result<BankAnswer<BankStatus>> = BankFallbackApi.post(
        path = "/v2/session/bank-verification/microdeposits/",
        sessionToken = sessionToken,
        body = input.payload(country),
    )

    // Micro-deposits — verify the user-entered amounts.
    override suspend fun verifyDeposits(
        sessionToken: String,
        verificationId: String,
        amounts: List<BigDecimal>,
    ): Result<BankAnswer<BankStatus>> = BankFallbackApi.post(
        path = ApiConfig.Endpoints.bankVerifyDeposits(verificationId),
        sessionToken = sessionToken,
        body = mapOf("amounts" to amounts),
    )

    // Statement-upload fallback.
    override suspend fun uploadStatement(
        sessionToken: String,
        country: String?,
        statement: BankStatement,
    ): Result<BankAnswer<BankStatus>> = BankFallbackApi.upload(
        sessionToken = sessionToken,
        country = country,
        statement = statement,
    )

    // ---- Parsing --------------------------------------------------------------------

    fun parseConfig(json: JsonObject): BankAnswer<BankConfig> {
        // A 200 can be the generic envelope. Detect it before reading config fields so
        // the flow can advance instead of treating it as malformed.
        if (!json.has("countries")) {
            // The envelope is checked only when "countries" is absent. A body with both countries
            // and next_step is read as config. A body with neither falls through to an empty
            // country list.
            nextStepName(json)?.let { return BankAnswer.StepAdvanced(gson.fromJson(json, NextStepResponse::class.java)) }
        }
        val dto = gson.fromJson(json, BankConfigRaw::class.java)
        // A missing scopes map leaves every scope false. A scope counts only when it is literally
        // true.
        val scopes = dto.scopes.orEmpty()
        // Absent max_attempts becomes 0, and absent connection_timeout_minutes becomes
        // DEFAULT_CONNECTION_TIMEOUT_MINUTES (15). A blank reference_name becomes null.
        return BankAnswer.Value(
            BankConfig(
                countries = dto.countries.orEmpty().map { it.uppercase() },
                scopes = BankScopes(
                    ownership = scopes["ownership"] == true,
                    identifiers = scopes["identifiers"] == true,
                    balances = scopes["balances"] == true,
                    transactions = scopes["transactions"] == true,
                    income = scopes["income"] == true,
                ),
                // 'from_start' when continue_without_bank is present, otherwise the
                // allow_skip boolean.
                allowSkip = dto.continueWithoutBank?.let { it == CONTINUE_FROM_START } ?: (dto.allowSkip == true),
                maxAttempts = dto.maxAttempts ?: 0,
                connectionTimeoutMinutes = dto.connectionTimeoutMinutes ?: DEFAULT_CONNECTION_TIMEOUT_MINUTES,
                showMatchResult = dto.showMatchResult == true,
                countryDetails = dto.countryDetails.orEmpty(),
                referenceName = dto.referenceName?.trim()?.takeIf(String::isNotEmpty),
            ),
        )
    }

    fun parseInstitutions(json: JsonObject): BankAnswer<BankInstitutions> {
        if (!json.has("institutions")) {
            // With no institutions key and no next_step, the result is a Value with empty lists,
            // not an error.
            nextStepName(json)?.let { return BankAnswer.StepAdvanced(gson.fromJson(json, NextStepResponse::class.java)) }
        }
        // Entries whose toInstitution() returns null are dropped from both lists.
        val dto = gson.fromJson(json, BankInstitutionsRaw::class.java)
        return BankAnswer.Value(
            BankInstitutions(
                institutions = dto.institutions.orEmpty().mapNotNull { it.toInstitution() },
                popular = dto.popular.orEmpty().mapNotNull { it.toInstitution() },
            ),
        )
    }

    @Throws(ApiException::class)
    fun parseStart(json: JsonObject): BankAnswer<BankStart> {
        if (!json.has("bank_verification_id")) {
            // This early return sits outside the try below, so an envelope is never turned into an
            // invalid-launcher error.
            nextStepName(json)?.let { return BankAnswer.StepAdvanced(gson.fromJson(json, NextStepResponse::class.java)) }
        }
        // Every failure inside this block, including the invalid() throws below and Gson errors,
        // leaves as BankLauncher.invalid().
        return try {
            val dto = gson.fromJson(json, BankStartRaw::class.java)
            // A start response without its id is unusable: every later call needs it.
            val id = dto.verificationId?.takeIf { it.isNotBlank() }
                ?: throw BankLauncher.invalid()
            // This is null when launcher is missing or is not a JSON object, for example a string
            // or an array.
            val schema = dto.launcher?.takeIf(JsonElement::isJsonObject)?.asJsonObject
            // The account-field schema must be present; a non-empty one means a manual
            // account form.
            val accountForm = BankAccountFields.of(json)
                ?: throw BankLauncher.invalid()
            // BankAccountFields.of returning null means the schema is absent and the start is
            // invalid. An empty list means the schema is present with no fields, and that selects
            // the credential or redirect path.
            val launcher = when {
                accountForm.isNotEmpty() -> BankLauncher.AccountForm(accountForm)
                else -> {
                    // Otherwise a credential form or portal redirect.
                    BankLauncher.parse(
                        json = schema,
                        legacyUrl = dto.authorizeUrl,
                        credentialFields = BankCredentialFields.of(json),
                    )
                }
            }
            BankAnswer.Value(BankStart(verificationId = id, launcher = launcher))
        } catch (error: Exception) {
            // Any malformed start is reported as an invalid launcher.
            throw BankLauncher.invalid()
        }
    }

    fun parseStatus(json: JsonObject): BankAnswer<BankStatus> {
        if (!json.has("connection")) {
            // As in the other parsers, the envelope wins only when "connection" is absent. A
            // status that has connection and next_step is still parsed below, with next_step kept
            // as completion.
            nextStepName(json)?.let { return BankAnswer.StepAdvanced(gson.fromJson(json, NextStepResponse::class.java)) }
        }
        val dto = gson.fromJson(json, BankStatusRaw::class.java)
        // Completion envelope, when the status carries a next step.
        val completion = nextStepName(json)?.let {
            // A completion that fails to decode is logged only when SdkLogger is enabled. It is
            // then dropped, so the status is still returned with completion null.
            runCatching { gson.fromJson(json, NextStepResponse::class.java) }
                .onFailure { error ->
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[BankApi] Status completion envelope failed to decode: ${error.message}")
                    }
                }.getOrNull()
        }
        // A missing verification id becomes "", and missing attempt counters become 0. A top-level
        // attempts_left overrides the one inside microdeposits.
        return BankAnswer.Value(
            BankStatus(
                verificationId = dto.verificationId ?: "",
                connectionStatus = dto.connection?.status,
                reasonCode = dto.connection?.reasonCode,
                institution = dto.connection?.institution?.toInstitution(),
                ownershipResult = dto.ownership?.result,
                accountMask = dto.ownership?.accountMask,
                accounts = dto.accounts.orEmpty().mapNotNull { row ->
                    row.accountId?.takeIf(String::isNotEmpty)?.let {
                        // Rows without a non-empty account_id are dropped. Missing name or mask
                        // becomes "".
                        BankAccountOption(id = it, name = row.name.orEmpty(), mask = row.mask.orEmpty())
                    }
                },
                nextAction = dto.nextAction,
                attemptsUsed = dto.attemptsUsed ?: 0,
                maxAttempts = dto.maxAttempts ?: 0,
                completion = completion,
                closeMatch = dto.closeMatch,
                microdeposits = dto.microdeposits?.let { it.copy(attemptsLeft = dto.attemptsLeft ?: it.attemptsLeft) },
                fallbacks = dto.fallbacks.orEmpty(),
                holderCount = dto.holderCount,
                refusalCode = dto.refusalCode,
                method = dto.connection?.method,
                accountFields = BankAccountFields.of(json) ?: emptyList(),
                credentialFields = BankCredentialFields.of(json) ?: emptyList(),
                continueOffered = dto.continueOffered == true,
                accountCheckAttemptsUsed = dto.accountCheckAttemptsUsed,
                accountCheckMaxAttempts = dto.accountCheckMaxAttempts,
            ),
        )
    }

    /**
     * next_step counts only as a non-empty primitive. Objects, arrays and JSON null yield null. A
     * numeric value is returned as its string form, for example 3 gives "3".
     */
    internal fun nextStepName(json: JsonObject): String? {
        val value = json.get("next_step") ?: return null
        return value.takeIf { it.isJsonPrimitive }
            ?.asString
            ?.takeIf(String::isNotEmpty)
    }
}
